package app.chat.emoticon;

import java.awt.image.BufferedImage;

/**
 * Receives what the chat input widgets pick: an emoticon or a screen capture.
 */
public interface CaptureCallback {

	void onEmoticonSelected(int index);

	void onScreenCaptured(BufferedImage image);
}
