/*
 * Race HUD positions used by the step-by-step HUD reveal in GameState.6; they are the same
 * places GameLoop draws the live HUD at (Positions).
 */
interface Hud {
    // position group "rank/count" and lap counter
    int positionIconX = Positions.rankX;
    int positionIconY = Positions.rankY;
    int separatorX = 31;
    int separatorY = Positions.slashY;
    int racerTotalX = Positions.racerCountX;
    int racerTotalY = Positions.racerCountY;
    int lapIconX = Positions.mapX;
    int lapIconY = Positions.mapY;
    int lapX = Positions.lapX;
    int lapY = Positions.lapY + 5;

    // hint message and result line
    int hintY = 200;
    int resultY = 150;
}
