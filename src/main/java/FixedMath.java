/*
 * Constants of the road projection (4.12 fixed point): the near plane depth, the focal length
 * that scales billboard sprites like the road, and the screen row of the sky overlay's centre.
 */
interface FixedMath {
    int nearZ = 128;
    int viewDistance = StatLabels.presetCameraDistance;
    int horizonBase = StatLabels.horizonOffset - 20;
}
