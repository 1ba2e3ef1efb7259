/*
 * Heights of the title bar and the soft-key bar, from which StatLabels derives its panel.
 */
interface GameConfig {
    int headerOffset = 30;
    int footerOffset = 30;
}
