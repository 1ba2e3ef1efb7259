/*
 * What is left of the draw-helper piece; its other members stand in GameState.java. applyEvent
 * (called by no file) calls FlowControl.enter and reads the player's doorKey, score and startTime,
 * which no class holds; stageTime has no counterpart in GameState.java either.
 */
import javax.microedition.lcdui.Canvas;

public final class GameState extends Canvas implements Runnable {
    static int stageTime;

    /**
     * Maps a game event to a FlowControl.enter call, then clamps shared values and may replace the
     * pending target. Events with no case (such as 5 or 9) still go through the clamps and pending
     * logic.
     */
    static void applyEvent(int eventType) {
        switch (eventType) {
            case 0:
                FlowControl.enter(2, 0, 10, 5, 6, false);
                break;
            case 1:
                FlowControl.enter(3, 0, 20, 7, 8, false);
                break;
            case 2:
                if (playerCar.doorKey != -1) {
                    FlowControl.enter(1, 2, 25, 13, -1, false);
                }
                break;
            case 3:
                // Event 3 does nothing unless the score is over 227555.
                if (playerCar.score > 227555) {
                    FlowControl.enter(3, 2, 512, 11, 12, false);
                }
                break;
            case 4:
                FlowControl.enter(3, 0, 16, 9, 10, false);
                break;
            case 6:
                FlowControl.enter(5, 2, 85, 3, 4, false);
                break;
            case 7:
            case 12:
                FlowControl.enter(4, 5, 51, 3, 4, false);
                break;
            case 8:
            case 10:
            case 14:
                FlowControl.enter(6, 5, 256, 3, 4, true);
                break;
            case 11:
                FlowControl.enter(1, 5, 256, 3, 4, true);
                break;
            case 13:
                FlowControl.enter(6, 5, 256, 3, 4, true);
                break;
            case 15:
                if (playerCar.raceState >= 2) {
                    return;
                }
                // Time span scaled by 1024/100: a span of 50 gives 51200/100 = 512. For stage 2
                // and up the method returns before the clamps and pending update below.
                cacheTicks = stageTime - playerCar.startTime + bonus;
                cacheTicks <<= 10;
                cacheTicks /= 100;
                break;
            case 16:
            case 20:
                FlowControl.enter(7, 15, 1536, 1, 2, true);
                break;
            case 17:
                FlowControl.enter(8, 20, 2048, 1, 2, true);
                break;
            case 18:
                FlowControl.enter(8, 20, 1536, 1, 2, true);
                break;
            case 19:
                FlowControl.enter(7, 15, 768, 1, 2, true);
                break;
        }
        if (colCount > 100) {
            colCount = 100;
        }
        if (nitroLevel > 4096) {
            nitroLevel = 4096;
        }
        // Events 16 to 18 always set their own target, which also makes the following test pass,
        // so they replace the pending entry unless currentRaceType is 2 or 3.
        if (eventType == 17 || eventType == 18 || eventType == 16) {
            pendingTarget = eventType + 85;
        }
        // Other events replace the pending entry only when it has run out or when their value
        // eventType+85 is at least the current target; equal values re-arm the limit to 16384.
        if (pendingLimit <= 0 || eventType + 85 >= pendingTarget) {
            if (currentRaceType != 3 && currentRaceType != 2) {
                pendingTarget = eventType + 85;
                pendingLimit = 16384;
            }
        }
    }
}
