/*
 * Position of the choice cursor of the message box.
 */
interface Config {
    int arrowX = 70;
}
