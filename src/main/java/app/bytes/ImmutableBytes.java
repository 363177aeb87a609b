/*
 * Wraps a byte array that is copied on creation through copyRange and again on each toByteArray
 * call, so callers only get copies; equals and hashCode both read those copies, which keeps them
 * consistent.
 */
package app.bytes;

import com.elviro.common.ByteUtil;
import data.ByteData;
import java.util.Arrays;

/**
 * 不可变的字节数组包装，创建和读取时都会拷贝数组内容
 * 
 */
public final class ImmutableBytes implements ByteData {

	private static final long serialVersionUID = 2799097946096468081L;
	private final byte[] data;

	/**
	 * 检查范围后创建一个ImmutableBytes，data为bytes[offset..offset+length-1]的拷贝
	 */
	public static ImmutableBytes copyRange(byte[] bytes, int offset, int length) {
		ByteUtil.checkRange(bytes, offset, length);
		return new ImmutableBytes(bytes, offset, length);
	}

	// copyRange确保调用是安全的
	private ImmutableBytes(byte[] bytes, int offset, int length) {
		this.data = new byte[length];
		// The copy means later writes to the caller's array do not change this object; for
		// example, copyRange(b, 2, 3) keeps b[2], b[3] and b[4].
		System.arraycopy(bytes, offset, data, 0, length);
	}

	@Override
	public int size() {
		return data.length;
	}

	/**
	 * 产生一个和data字段内容相同的字节数组
	 */
	@Override
	public byte[] toByteArray() {
		byte[] bytes = new byte[data.length];
		System.arraycopy(data, 0, bytes, 0, data.length);
		return bytes;
	}

	/**
	 * 将data输出为字符串"[illegal data: ...]"
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[illegal data: ").append(ByteUtil.toHex(data, ""))
				.append("]");
		return builder.toString();
	}
	/**
	 * 两个ImmutableBytes相等当且仅当它们data字段内容相同
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!getClass().isInstance(obj)) {
			return false;
		} else {
			// The class is final, so isInstance accepts only other ImmutableBytes; their contents
			// are compared element by element.
			return Arrays.equals(getClass().cast(obj).toByteArray(),
					this.toByteArray());
		}
	}

	/**
	 * 根据data的内容计算哈希值
	 */
	@Override
	public int hashCode() {
		// It hashes the same contents that equals compares, so equal objects share a hash.
		return Arrays.hashCode(this.toByteArray());
	}

}
