import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animation: for each state its frames, and for each frame how long it lasts, where it is in
 * the image and its body and attack boxes, relative to the object's position.
 */
public final class Animation {
	public Image image;
	/** Index in frameData of each state's first frame */
	public short[] frameStart;
	public byte[] frameCount;
	/** Two shorts a frame: bits 10..14 the ticks it lasts, then its x and y in the image */
	public short[] frameData;
	/** Eight bytes a frame: the body box, then the attack box */
	public byte[] boxes;
	/** Each state's record in velocityData */
	public byte[] velocityIndex;
	/** Five bytes a record: vx, vy, ax, ay in pixels, and a spare byte */
	public byte[] velocityData;

	/**
	 * Reads: the image name; a byte state count; a frame count and velocity record a state; per
	 * frame a short (ticks << 10), its x and y in the image and the two boxes (left, top, right,
	 * bottom); a byte record count and the records.
	 */
	public static Animation read(DataInputStream in) throws IOException {
		Animation a = new Animation();
		a.image = Image.createImage("/image/" + in.readUTF() + ".png");
		int states = in.readByte();
		a.frameStart = new short[states];
		a.frameCount = new byte[states];
		a.velocityIndex = new byte[states];
		int frames = 0;
		for (int i = 0; i < states; i++) {
			// The start index counts shorts in frameData, two per frame, so callers halve it to
			// get a frame number. For example, states of 4 and 2 frames start at 0 and 8.
			a.frameStart[i] = (short) (frames * 2);
			a.frameCount[i] = in.readByte();
			a.velocityIndex[i] = in.readByte();
			frames += a.frameCount[i];
		}
		a.frameData = new short[frames * 2];
		a.boxes = new byte[frames * 8];
		for (int f = 0; f < frames; f++) {
			a.frameData[f * 2] = in.readShort();
			// Packs the image x and y as x << 8 | y. The bytes are read unsigned so that values of
			// 128 and up don't sign-extend, and draw unpacks them with the same masks.
			a.frameData[f * 2 + 1] = (short) ((in.readUnsignedByte() << 8) | in.readUnsignedByte());
			in.readFully(a.boxes, f * 8, 8);
		}
		// One byte gives the record count, and each record is five bytes.
		a.velocityData = new byte[in.readByte() * 5];
		in.readFully(a.velocityData);
		return a;
	}

	/** Part 1 the body box, 2 the attack box. */
	public short[] getFrameRect(int part, int state, int frame) {
		// Any part other than 1 takes the attack box, which is the second four bytes of the
		// frame's eight.
		int at = (frameStart[state] / 2 + frame) * 8 + (part == 1 ? 0 : 4);
		return new short[] { boxes[at], boxes[at + 1], boxes[at + 2], boxes[at + 3] };
	}

	/** Draws the frame over its body box; x and y are relative to the centre of the view. */
	public void draw(Graphics g, int state, int frame, int x, int y, boolean flipped) {
		int f = frameStart[state] / 2 + frame;
		int at = f * 8;
		int sx = (frameData[f * 2 + 1] >> 8) & 0xff;
		int sy = frameData[f * 2 + 1] & 0xff;
		// The region is cut at the image's edge, because drawRegion throws when the source region
		// runs outside the image.
		int w = Math.min(boxes[at + 2] - boxes[at] + 1, image.getWidth() - sx);
		int h = Math.min(boxes[at + 3] - boxes[at + 1] + 1, image.getHeight() - sy);
		// Mirroring swaps the box's sides: a body of 4..18 drawn flipped starts at -18.
		int left = flipped ? -boxes[at + 2] : boxes[at];
		g.drawRegion(image, sx, sy, w, h, flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x
				+ left + Config.screenWidth / 2, y + boxes[at + 1] + Config.screenHeight / 2,
				Graphics.TOP | Graphics.LEFT);
	}
}
