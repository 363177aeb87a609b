package com.elviro.vpn.gui.chat.adv;

/**
 * An image placed in a chat text at a position: type 1 holds the image
 * bytes, otherwise the emoticon id. Ordered by position.
 */
public class ImgMapIndex implements Comparable<ImgMapIndex> {

	private final int position;
	private final int type;
	private final Object value;

	public ImgMapIndex(int position, int type, Object value) {
		this.position = position;
		this.type = type;
		this.value = value;
	}

	public int getPosition() {
		return position;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public int compareTo(ImgMapIndex other) {
		return Integer.compare(position, other.position);
	}
}
