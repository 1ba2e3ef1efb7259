/*
 * Row heights and offsets of the lists and dialogs drawn by the state machine (GameLoop2.update).
 */
interface UiConstants {
    int languageRowHeight = 20;
    int pauseRowHeight = 20;
    int pauseTitleGap = 8;
    int pausePanelWidth = 200;
    int raceDialogTitleY = 20;
    int resultsPromptY = 292;
    int crashBarHeight = 40;
}
