/*
 * A sprite: frames made of pieces, palettes and fonts.
 */
final class SpriteSheet {
}
