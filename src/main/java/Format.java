/*
 * An actor of a race: the player's car, rivals, traffic and race objects.
 */
final class Format {
}
