/*
 * Text line height as read by the key and pointer code.
 */
interface KeyMapper {
    int lineHeight = TextMetrics.lineHeight;
}
