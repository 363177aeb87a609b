/*
 * Holds the root node of a decoded tree and exposes it through getRoot, built from bytes, from a
 * Builder, or left empty. Decoding from bytes keeps a Container root as is. A root that only holds
 * a Container has that part decoded again with raw options, and every flag or toggle child is
 * cleared before the root is rebuilt. Builder lets subclasses start from an existing instance's
 * root, replace it with setRoot and pass it to the Builder constructor.
 */
package app.bytes;

import app.util.CodecRegistry;
import codec.DecodeOptions;
import codec.RawOptions;

@SuppressWarnings("WeakerAccess")
abstract class ByteBackedNode extends BaseNode {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1169814867596950985L;

    /**
     * ルートノード
     */
    private final Node node;

    /**
     * 空のインスタンスを生成します。
     */
    protected ByteBackedNode() {
        // The field is final, so getRoot on an instance made this way always returns null.
        this.node = null;
    }

    /**
     * バイト配列を指定してインスタンスを生成します。
     *
     * @param bytes  バイト配列
     * @param offset オフセット
     * @param length 長さ
     */
    protected ByteBackedNode(final byte[] bytes, final int offset, final int length) {
        final Node rawRoot = (Node) CodecRegistry.codec(Node.class, DecodeOptions.class)
                .decode(bytes, offset, length, DecodeOptions.SKIP_METHODS);
        // Only a root that is not itself a Container but contains one goes through the expansion
        // below.
        if (rawRoot instanceof Container) {
            this.node = rawRoot;
        } else if (rawRoot.has(Container.class)) {
            // コンテナ部分を展開して差し替え、フラグをすべて解除する
            final Node.NodeChildren<Node> builder = rawRoot.builder();
            // The container's encoded bytes are decoded again with RawOptions instead of the
            // SKIP_METHODS options used for the root.
            final byte[] containerBytes = rawRoot.get(Container.class).encoded();
            final Node container = (Node) CodecRegistry.codec(Node.class, RawOptions.class).decode(containerBytes, 0, containerBytes.length);
            builder.get(Container.ContainerKind.class).set(container.builder());
            // Runs after the container is swapped in and sets each FlagNode and ToggleNode child
            // to false, so the built root carries no set flags.
            for (final Node.NodeChildren<?> b : builder) {
                if (b instanceof FlagNode) {
                    ((FlagNode) b).set(false);
                }
                if (b instanceof ToggleNode) {
                    ((ToggleNode) b).set(false);
                }
            }
            this.node = builder.build();
        } else {
            this.node = rawRoot;
        }
    }


    /**
     * Builderを指定してインスタンスを生成します。
     *
     * @param builder ビルダー
     */
    protected ByteBackedNode(final Builder builder) {
        // A null builder fails at once, but a builder whose root was never set still yields a null
        // root.
        if (builder == null) {
            throw new NullPointerException("builder: " + builder);
        }
        this.node = builder.root;
    }

    @Override
    public Node getRoot() {
        return this.node;
    }

    /**
     * 基底のビルダー。
     */
    abstract static class Builder extends BaseNode.NodeBuilder {

        private Node root;

        public Builder() {
        }

        protected Builder(final ByteBackedNode nodeObject) {
            super();
            this.root = nodeObject.node;
        }

        public Builder setRoot(final Node root) {
            this.root = root;
            return this;
        }
    }
}
