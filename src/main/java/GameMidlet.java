import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	// Instance
	public static GameMidlet instance;
	private MainCanvas canvas;


	// Used for image
	private InputStream in = null;
	private int[] frameOffsets;

	// Used for crop image
	private  Image image;


	// Number of dialog
	private int diaSize = 0;
	// Number of lines of every dialog
	private int[] lineCount = null;
	// Store all char in dialog
	private char[][] charCollection = null;
	// Number of chars of the dialog being read
	private int dialogChars = 0;
	// Cumulative char count at the end of every dialog
	private int[] charTotal = null;
	// Text lines of every dialog
	private String[][] dialog = null;


	public GameMidlet() {
		instance = this;
		canvas = new MainCanvas();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
	}

	// ======================= Load images - series ============================

	protected Image[] loadImages(String filename) {
		Image[] imgs = null;

		try {
			// Doc offsets trong file(la dia chi cua moi frame con luu trong vung luu offsets)
			in = this.getClass().getResourceAsStream("" + filename + ".msr");
			// Gia tri dau tien cong 1 la so offset, sau do la dia chi cac frame
			int frameCount = readInt() + 1;
			imgs = new Image[frameCount];
			frameOffsets = new int[frameCount];
			// Doc dia chi cac frame
			for (int i = 0; i < frameCount; i++) {
				frameOffsets[i] = readInt();
			}

			// Read the images
			byte[] buffer;
			// Only count minus one frames exist, since frame i runs from offset i to offset i+1;
			// with 4 offsets, 3 frames load and the last array slot stays null.
			for (int i = 0; i < frameCount - 1; i++) {
				buffer = readFrame(i);
				try {
					imgs[i] = Image.createImage(buffer, 0, buffer.length);
				} catch (Exception e) {
					// A frame that fails to decode stays null while the other frames still load.
					imgs[i] = null;
				}
			}
		} catch (Exception e) {
			// Any read failure discards the whole series.
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			in = null;
		}
		return imgs;
	}

	private byte[] readFully(byte[] buffer) {
		try {
			int offset = 0;
			int remaining = 0;

			
			/* Cho den khi nao frame da duoc doc du */
			do {
				// read may return fewer bytes than asked, so this repeats until the buffer is full
				// or the stream ends.
				remaining = in.read(buffer, offset, buffer.length - offset);
				offset += remaining;
			} while (remaining != -1 && offset < buffer.length);

			// A stream that ends early gives no buffer, as a failed read does.
			if (remaining != -1) {
				return buffer;
			}
		} catch (Exception e) {
			System.out.println("==" + e);
		}
		return null;
	}

	/**
	 * Doc frame thu i
	 */
	private byte[] readFrame(int i) {

		// Frame size is the gap between consecutive offsets, e.g. offsets 100 and 340 give 240
		// bytes.
		byte[] buffer = new byte[frameOffsets[i + 1] - frameOffsets[i]];
		try {
			buffer = readFully(buffer);
		} catch (Exception e) {
			System.out.println("==" + e);
		}
		return buffer;
	}

	/**
	 * Doc so nguyen 4 byte (little-endian) tu input
	 */
	private int readInt() throws Exception {
		int ret = 0;
		byte[] data = readFully(new byte[4]);

		// Example: bytes 01 02 00 00 give 513.
		ret |= data[0] & 255;
		ret |= (data[1] & 255) << 8;
		ret |= (data[2] & 255) << 16;
		ret |= (data[3] & 255) << 24;
		data = null;
		return ret;
	}

	// ======================== Crop image ================================
	public Image cropImage(Image curImage, int x, int y, int w, int h) {
		// x and y are cell indices in a grid of w by h tiles, not pixels: with w 16 and x 2 the
		// source shifts 32 pixels left, so its columns 32 to 47 fill the transparent image. Each
		// call replaces the image field.
		image = DirectUtils.createImage(w, h, 0x00000000);
		image.getGraphics().drawImage(curImage, -w * x, -h * y,
				Graphics.LEFT | Graphics.TOP);
		return image;
	}

	// ======================== Load dialog ================================
	public String[] loadDialog(int index) {
		InputStream in = null;
		DataInputStream in2 = null;

		in = this.getClass().getResourceAsStream("" + "/dialog.dlg");
		in2 = new DataInputStream(in);
		try {

			// Layout: dialog count, one skipped int, then per dialog a line count and a running
			// char total, then all chars as 2-byte values.
			diaSize = in2.readInt();
			charTotal = new int[diaSize];
			lineCount = new int[diaSize];
			charCollection = new char[diaSize][];
			dialog = new String[diaSize][];

			for (int i = 0; i < diaSize; i++) {
				if (i == 0) {
					in2.readInt(); // Bo qua gia tri nay
				}

				lineCount[i] = in2.readInt();
				charTotal[i] = in2.readInt();
			}

			for (int i = 0; i < diaSize; i++) {
				if (i == 0) {
					dialogChars = charTotal[i];
					charCollection[i] = new char[dialogChars];
				} else {
					// Totals are cumulative, so 40 then 95 means the second dialog holds 55 chars.
					dialogChars = charTotal[i] - charTotal[i - 1];
					charCollection[i] = new char[dialogChars];
				}
				dialog[i] = new String[lineCount[i]];
				/* Read dialog from file */
				for (int j = 0; j < lineCount[i]; j++) {
					for (int k = 0; k < dialogChars; k++) {
						charCollection[i][k] = in2.readChar();

						// Set dialog text
						if (charCollection[i][k] == '\n') {
							dialog[i][j] = (dialog[i][j] == null ? "" : dialog[i][j]) + charCollection[i][k];
							break;
						} else {
							if (dialog[i][j] == null) {
								dialog[i][j] = "" + charCollection[i][k];
							} else {
								dialog[i][j] += charCollection[i][k];
							}
						}
					}
				}
			}
		} catch (IOException ioe){
			ioe.printStackTrace();
		} finally {
			try {
				in2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return dialog[index];
	}
}
