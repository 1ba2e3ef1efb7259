/*
 * Text metrics of the menu font and the height of the soft-key bar.
 */
interface TextMetrics {
    int headerHeight = 20;
    int lineHeight = 16;
    int lineGap = 4;
    int softBarHeight = GameConfig.footerOffset;
}
