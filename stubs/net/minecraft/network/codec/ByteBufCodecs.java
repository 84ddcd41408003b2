// Stand-in for Minecraft's ByteBufCodecs (not the real game): the wire codecs, same formats as the real ones.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public final class ByteBufCodecs {
    /** Seven bits a byte, low bits first, high bit set while more bytes follow; at most 5 bytes. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buffer) {
            int value = 0;
            for (int i = 0; i < 5; i++) {
                byte b = buffer.readByte();
                value |= (b & 0x7F) << (7 * i);
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IllegalStateException("VarInt too big");
        }

        @Override
        public void encode(ByteBuf buffer, Integer value) {
            int v = value;
            while ((v & ~0x7F) != 0) {
                buffer.writeByte((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            buffer.writeByte(v);
        }
    };

    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    /** VarInt byte length, then UTF-8; at most 32767 characters. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        private static final int MAX_CHARS = 32767;

        @Override
        public String decode(ByteBuf buffer) {
            int length = VAR_INT.decode(buffer);
            if (length < 0 || length > MAX_CHARS * 3 || length > buffer.readableBytes()) {
                // Bad input throws IllegalStateException here, where Minecraft's codec throws
                // Netty's DecoderException.
                throw new IllegalStateException("Bad string length " + length);
            }
            String text = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (text.length() > MAX_CHARS) {
                throw new IllegalStateException("String too long: " + text.length());
            }
            return text;
        }

        @Override
        public void encode(ByteBuf buffer, String value) {
            if (value.length() > MAX_CHARS) {
                // Minecraft throws Netty's EncoderException here instead of IllegalStateException.
                throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + MAX_CHARS + ")");
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    private ByteBufCodecs() {
    }

    /** VarInt length, then the bytes; longer than maxSize fails both ways. */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return new StreamCodec<>() {
            @Override
            public byte[] decode(ByteBuf buffer) {
                int length = VAR_INT.decode(buffer);
                if (length < 0 || length > maxSize || length > buffer.readableBytes()) {
                    // Minecraft throws DecoderException for an oversized array, not
                    // IllegalStateException.
                    throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
                }
                byte[] bytes = new byte[length];
                buffer.readBytes(bytes);
                return bytes;
            }

            @Override
            public void encode(ByteBuf buffer, byte[] value) {
                if (value.length > maxSize) {
                    // Minecraft throws EncoderException here instead.
                    throw new IllegalStateException("ByteArray with size " + value.length + " is bigger than allowed " + maxSize);
                }
                VAR_INT.encode(buffer, value.length);
                buffer.writeBytes(value);
            }
        };
    }
}
