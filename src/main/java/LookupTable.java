/**
 * Obstacle heights. GameCanvas takes them in turn, each reduced modulo the board height, and wraps
 * to the first after the last. They spread over 0..999, wider than the largest board (270).
 **/
public class LookupTable {

  public static final int[] values = {
    331, 970, 154, 404, 666, 49, 74, 840, 548, 96, 374, 596,
    59, 931, 519, 219, 38, 88, 444, 428, 71, 246, 92, 564,
    434, 60, 846, 579, 126, 970, 228, 645, 642, 596, 970, 63,
    590, 599, 406, 50, 999, 226, 47, 570, 879, 136, 296, 429,
    147, 553, 120, 584, 315, 573, 835, 698, 185, 105, 595, 584,
    654, 192, 381, 99
  };
}
