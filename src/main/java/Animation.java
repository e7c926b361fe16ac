import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One kind's animation set, read from the text table: motions, boxes, the motion of each action
 * and each action's frames, drawn from a horizontal strip of equal cells.
 */
final class Animation {
	/**
	 * Two bytes per frame, frame << 5 | ticks, split high byte then low byte.
	 */
	byte[][] frames;
	byte[] frameCounts;
	byte[] motionIndex;
	short[] motions;
	short[] boxes;
	Image image;

	/**
	 * Reads the rows from row on: motions, boxes, the motion index per action, then one row of
	 * imageFrame,ticks pairs per action. Each pair is packed into two bytes, frame << 5 | ticks.
	 */
	Animation(int row) {
		motions = Sprite.parseTable(row, 1)[0];
		boxes = Sprite.parseTable(row + 1, 1)[0];
		short[] index = Sprite.parseTable(row + 2, 1)[0];
		short[][] pairs = Sprite.parseTable(row + 3, index.length);
		motionIndex = new byte[index.length];
		frameCounts = new byte[index.length];
		frames = new byte[index.length][];
		for (int a = 0; a < index.length; a++) {
			motionIndex[a] = (byte) index[a];
			// Each frame takes two values in the row, so a row of 6 values gives 3 frames.
			frameCounts[a] = (byte) (pairs[a].length >> 1);
			frames[a] = new byte[pairs[a].length];
			for (int n = 0; n < pairs[a].length; n += 2) {
				// Ticks have five bits, so values above 31 run into the frame bits. For example,
				// frame 3 with ticks 4 packs to 100, stored as bytes 0 and 100.
				int packed = pairs[a][n] << 5 | pairs[a][n + 1];
				frames[a][n] = (byte) (packed >> 8);
				frames[a][n + 1] = (byte) packed;
			}
		}
	}

	/**
	 * Draws an image frame centred on x, y. flipY mirrors it (TRANS_MIRROR, 2), flipX turns it
	 * upside down (TRANS_MIRROR_ROT180, 1), and both give TRANS_ROT180, 3.
	 */
	void draw(int unused, int frame, int x, int y, boolean flipY, boolean flipX) {
		// The cell count is boxes.length / 8, so 32 box values over a 128 wide image give 32 wide
		// cells. Fewer than 8 box values make the divisor zero.
		int width = image.getWidth() / (boxes.length >> 3);
		Game.graphics.drawRegion(image, frame * width, 0, width, image.getHeight(), (flipY ? 2 : 0) | (flipX ? 1 : 0), x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}
}
