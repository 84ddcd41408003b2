/*
 * Round-trips network payloads through their StreamCodecs and checks that each value decoded
 * equals the value sent. roundTrip encodes into an unpooled Netty buffer, decodes from the same
 * buffer and requires that no bytes are left over. sample builds a record by reflection with a
 * distinct value in every component, optionally overridden by name. assertSameComponents then
 * compares the sent and decoded records accessor by accessor. The game-action test covers every
 * enum constant. The two record tests cover every component of the board-state and match-state
 * packets, including a negative slot index.
 */
package com.solsalio.tetris.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    @Test
    void everyGameActionSurvivesTheCodec() {
        for (GameAction action : GameAction.values()) {
            assertEquals(action, roundTrip(ServerboundGameActionPacket.STREAM_CODEC,
                    new ServerboundGameActionPacket(action)).action());
        }
    }

    @Test
    void boardStateKeepsEveryField() throws Exception {
        // Rotation must already be 0..3, since the encoder folds it into that range.
        ClientboundBoardStatePacket sent = sample(ClientboundBoardStatePacket.class, Map.of("currentRotation", 3));
        assertSameComponents(sent, roundTrip(ClientboundBoardStatePacket.STREAM_CODEC, sent));
    }

    @Test
    void matchStateKeepsEveryFieldIncludingNegatives() throws Exception {
        // Overriding slotIndex with -1 checks that a negative int keeps its sign through encode
        // and decode.
        ClientboundMatchStatePacket sent = sample(ClientboundMatchStatePacket.class, Map.of("slotIndex", -1));
        assertSameComponents(sent, roundTrip(ClientboundMatchStatePacket.STREAM_CODEC, sent));
        // The cleared packet must come back with stateId -1, so the negative marker it carries
        // survives the codec as well.
        assertEquals(-1, roundTrip(ClientboundMatchStatePacket.STREAM_CODEC, ClientboundMatchStatePacket.clear()).stateId());
    }

    private static <T> T roundTrip(StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buffer = Unpooled.buffer();
        codec.encode(buffer, value);
        T decoded = codec.decode(buffer);
        // A decoder that reads fewer bytes than were written leaves some readable here. One that
        // reads more makes Netty throw an IndexOutOfBoundsException.
        assertEquals(0, buffer.readableBytes(), "decode must read exactly what encode wrote");
        return decoded;
    }

    /**
     * A distinct value per component (ints 7, 11, 15..., alternating booleans, numbered strings
     * and arrays), so a field read in the wrong place shows up as a mismatch.
     */
    private static <R extends Record> R sample(Class<R> type, Map<String, Object> overrides) throws Exception {
        RecordComponent[] components = type.getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Worked values: a String at index 3 becomes "Jugador3", a boolean at index 5 is
            // false, and a byte array at index 9 becomes {2, 1, 2}.
            values[i] = overrides.containsKey(components[i].getName()) ? overrides.get(components[i].getName())
                    : types[i] == int.class ? 7 + 4 * i
                    : types[i] == boolean.class ? i % 2 == 0
                    : types[i] == String.class ? "Jugador" + i
                    : new byte[] {(byte) (i % 7), 1, 2};
        }
        // The component types are passed in declaration order, which matches the record's
        // canonical constructor, so that is the constructor found.
        return type.getDeclaredConstructor(types).newInstance(values);
    }

    private static void assertSameComponents(Record expected, Record actual) throws Exception {
        for (RecordComponent component : expected.getClass().getRecordComponents()) {
            // deepEquals compares byte arrays by content rather than by identity, and the
            // component name becomes the failure message.
            assertTrue(Objects.deepEquals(component.getAccessor().invoke(expected), component.getAccessor().invoke(actual)),
                    component.getName());
        }
    }
}
