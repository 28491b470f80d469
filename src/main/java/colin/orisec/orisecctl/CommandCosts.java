package colin.orisec.orisecctl;

// The glyphs of the keypad's virtual display (128 columns, 8 pixel rows per text line) and the
// picture it shows when no panel is selected.
//
// Each glyph is a character's columns, one byte each, bit n = pixel row n with bit 0 the top row
// (as paintBitCells paints them). The glyphs of ASCII 32 to 126 were converted once from these
// bitmap fonts that Debian ships:
//   getGlyph        misc-fixed 5x7: package xfonts-base (1:1.0.5+nmu1),
//                   /usr/share/fonts/X11/misc/5x7.pcf.gz, font-misc-misc, licence: "Public domain
//                   font.  Share and enjoy." Its 7 rows are bits 0 to 6; bit 7 stays free for the
//                   0x80 underline that highBitSet adds.
//   getLargeGlyph   VGA 8x8 console font: package console-setup-linux (1.221),
//                   /usr/share/consolefonts/Lat15-VGA8.psf.gz, licence (console-setup copyright):
//                   "All console fonts are public domain by nature." Its 8 rows are bits 0 to 7.
//   getCompactGlyph misc-fixed 4x6: package xfonts-base, /usr/share/fonts/X11/misc/4x6.pcf.gz,
//                   public domain as above. Its 6 rows are bits 1 to 6, on the 5x7 baseline.
// Each font's blank spacing column (the right one) is left out where it is blank, because
// drawCellData adds a blank column after each glyph.
public class CommandCosts {

    // One glyph per space-separated hex group, characters 32 to 126 in order.
    private static final String LARGE =
            "00000000000000 0000065f5f0600 00030700000703 147f7f147f7f14 00242e6b6b3a12 466630180c6662 307a4f5d377a48 00000407030000 " + //  !"#$%&'
            "00001c3e634100 000041633e1c00 082a3e1c1c3e2a08 0008083e3e0808 000080e0600000 00080808080808 00000060600000 6030180c060301 " + // ()*+,-./
            "1c3e6349633e1c 0040427f7f4040 42637159496f66 22634949497f36 181c16537f7f50 2f6f4949497931 3c7e4b49497830 030371790d0703 " + // 01234567
            "367f4949497f36 064f4949693f1e 00000066660000 000080e6660000 0000081c366341 00242424242424 004163361c0800 020301595d0702 " + // 89:;<=>?
            "3e7f415d5d1f1e 7c7e0b090b7e7c 417f7f49497f36 1c3e6341416322 417f7f41633e1c 417f7f495d4163 417f7f491d0103 1c3e6341513372 " + // @ABCDEFG
            "7f7f0808087f7f 0000417f7f4100 307040417f3f01 417f7f081c7763 417f7f41406070 7f7f0e1c0e7f7f 7f7f060c187f7f 3e7f4141417f3e " + // HIJKLMNO
            "417f7f49090f06 3e7f4141e1ffbe 417f7f09197f66 0022674d597322 0007437f7f4307 3f7f4040407f3f 1f3f6040603f1f 3f7f6038607f3f " + // PQRSTUVW
            "63771c081c7763 00074f78784f07 476371594d6773 00007f7f414100 0103060c183060 000041417f7f00 080c0603060c08 8080808080808080 " + // XYZ[\]^_
            "00000103060400 207454543c7840 417f3f44447c38 387c4444446c28 387c44453f7f40 387c5454545c18 487e7f49090302 98bca4a4f87c04 " + // `abcdefg
            "417f7f08047c78 0000447d7d4000 0060e08080fd7d 417f7f10386c44 0000417f7f4000 7c7c0c780c7c78 047c7804047c78 387c4444447c38 " + // hijklmno
            "84fcf8a4243c18 183c24a4f8fc84 447c784c040c08 485c5454547424 04043f7f446420 3c7c40403c7c40 1c3c6040603c1c 3c7c6038607c3c " + // pqrstuvw
            "446c3810386c44 9cbca0a0a0fc7c 004c64745c4c64 0008083e774141 0000007f7f0000 004141773e0808 02030103020301 "; // xyz{|}~
    private static final String NORMAL =
            "00000000 00002f00 00070007 143e143e14 042a3e2a10 13080432 142a1420 00000700 001e2100 00211e00 " + //  !"#$%&'()
            "002a1c2a 08083e0808 00403010 08080808 00303000 10080402 001e211e 00223f20 22312926 1125251b " + // *+,-./0123
            "0c0a3f08 17252519 1e252518 01310d03 1a25251a 0629291e 00363600 40361600 00081422 14141414 " + // 456789:;<=
            "00221408 00022906 1e212d0e 3e09093e 3f25251a 1e212112 3f21211e 3f252521 3f050501 1e21293a " + // >?@ABCDEFG
            "3f04043f 00213f21 1020201f 3f0c1221 3f202020 3f06063f 3f06183f 1e21211e 3f090906 1e31215e " + // HIJKLMNOPQ
            "3f091926 12252912 00013f01 1f20201f 0f30300f 3f18183f 330c0c33 00073807 31292523 003f2121 " + // RSTUVWXYZ[
            "02040810 0021213f 00020102 20202020 00010200 1824143c 3f242418 18242400 1824243f 18342c08 " + // \]^_`abcde
            "083e0902 2854544c 3f040438 00243d20 0020403d 3f081420 00213f20 3c080c38 3c040438 18242418 " + // fghijklmno
            "7c242418 1824247c 3c040408 282c3414 041f2420 1c20203c 001c201c 3c30303c 24181824 0c50201c " + // pqrstuvwxy
            "24342c24 00041e21 00003f00 00211e04 02010201 "; // z{|}~
    private static final String COMPACT =
            "000000 002e00 060006 3e143e14 2c6e34 120824 142a1420 000600 003c42 423c00 2a1c2a 083e08 " + //  !"#$%&'()*+
            "402000 080808 002000 300806 1c2a1c 243e20 24322c 222a16 0e083e 2e2a12 1c2a12 320a06 " + // ,-./01234567
            "342a16 242a1c 002400 402400 081422 141414 221408 022a04 1c222e 3c0a3c 3e2a14 1c2214 " + // 89:;<=>?@ABC
            "3e221c 3e2a22 3e0a02 1c223a 3e083e 223e22 10201e 3e0836 3e2020 3e0c3e 3c081e 1c221c " + // DEFGHIJKLMNO
            "3e0a04 1c225c 3e0a34 242a12 023e02 3e203e 1e301e 3e183e 360836 063806 322a26 003e22 " + // PQRSTUVWXYZ[
            "060830 223e00 040204 404040 000204 18243c 3e2418 182424 18243e 183428 083c0a 48543c " + // \]^_`abcdefg
            "3e0438 283a20 40403a 3e0834 223e20 3c083c 3c0438 182418 7c1408 18247c 3c0804 282c14 " + // hijklmnopqrs
            "041e24 1c203c 1c201c 3c103c 241824 4c503c 24342c 083c42 003e00 423c08 04020402 "; // tuvwxyz{|}~

    private static final byte[][] largeGlyphs = decode(LARGE);
    private static final byte[][] glyphs = decode(NORMAL);
    private static final byte[][] compactGlyphs = decode(COMPACT);

    private static byte[][] decode(String data) {
        String[] parts = data.split(" ");
        byte[][] result = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            byte[] columns = new byte[parts[i].length() / 2];
            for (int x = 0; x < columns.length; x++) {
                columns[x] = (byte) Integer.parseInt(parts[i].substring(x * 2, x * 2 + 2), 16);
            }
            result[i] = columns;
        }
        return result;
    }

    // Codes below 32 are the display's control codes: no glyph (null), so drawCellData draws
    // nothing for them and getCost counts 0. Codes above 126 are drawn as a space.
    private static byte[] glyphOf(byte[][] set, int c) {
        if (c < 32) {
            return null;
        }
        if (c > 126) {
            return set[0];
        }
        return set[c - 32];
    }

    /**
     * Columns of character c in the normal 5x7 font (groups 0 and 2).
     */
    public static byte[] getGlyph(int c) {
        return glyphOf(glyphs, c);
    }

    /**
     * Columns of character c in the large 8x8 font (group 1).
     */
    public static byte[] getLargeGlyph(int c) {
        return glyphOf(largeGlyphs, c);
    }

    /**
     * Columns of character c in the compact 4x6 font (group 3).
     */
    public static byte[] getCompactGlyph(int c) {
        return glyphOf(compactGlyphs, c);
    }

    /**
     * Columns drawCellData advances for code in group: the glyph's columns plus the blank spacer,
     * which group 3 leaves out for glyphs of one column or none; 0 for a code without a glyph.
     */
    public static int getCost(int code, int group) {
        byte[] glyph;
        switch (group) {
            case 1:
                glyph = getLargeGlyph(code);
                break;
            case 3:
                glyph = getCompactGlyph(code);
                break;
            default:
                glyph = getGlyph(code);
        }
        if (glyph == null) {
            return 0;
        }
        if ((group != 3) || (glyph.length > 1)) {
            return glyph.length + 1;
        }
        return glyph.length;
    }

    /**
     * Number of bytes of the no-panel picture: 4 text lines of 128 columns.
     */
    public static int count() {
        return 512;
    }

    /**
     * Byte j of the no-panel picture (line j / 128, column j % 128): a plain one-pixel frame round
     * the display.
     */
    public static byte valueAt(int j) {
        int line = j / 128;
        int column = j % 128;
        if ((column == 0) || (column == 127)) {
            return (byte) 0xFF;
        }
        int value = 0;
        if (line == 0) {
            value |= 0x01;
        }
        if (line == 3) {
            value |= 0x80;
        }
        return (byte) value;
    }
}
