/** RGB of the colours 0-4 and of "no colour" (5): rows 0 and 1 are the two blink phases, row 2 is the colour off. */
public final class Colors {
    public static final int[][] palette = {
        { 0xff4040, 0x40ff40, 0x4080ff, 0xffff40, 0xff40ff, 0xffffff },
        { 0xffa0a0, 0xa0ffa0, 0xa0c0ff, 0xffffa0, 0xffa0ff, 0xc0c0c0 },
        { 0x802020, 0x208020, 0x204080, 0x808020, 0x802080, 0x606060 },
    };
}
