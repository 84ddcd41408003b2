/*
 * Sends a payload to the server by calling NeoForge's PacketDistributor.sendToServer through
 * reflection. resolve looks up the payload type and that method once, caching both in static
 * fields. sendToServer then passes the payload with an empty extra-payload array.
 */
package com.solsalio.tetris.client;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Sends Tetris control payloads to the server through NeoForge's PacketDistributor, looked up reflectively. */
final class PacketSendCompat {
    /**
     * Set only under the lock in resolve, after payloadClass, so a non-null value means
     * payloadClass is also set.
     */
    private static volatile Method sendMethod;
    private static volatile Class<?> payloadClass;

    private PacketSendCompat() {
    }

    static void sendToServer(Object payload) {
        if (payload == null) {
            return;
        }
        try {
            Method method = resolve();
            // The method's second parameter is a varargs payload array, and a reflective call must
            // pass it explicitly.
            Object emptyPayloadArray = Array.newInstance(payloadClass, 0);
            method.invoke(null, payload, emptyPayloadArray);
        } catch (InvocationTargetException exception) {
            // Rethrows unchecked causes as they are, so callers see the send's own failure;
            // checked causes are wrapped.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("No se pudo enviar el control de Tetris", cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("No se encontró la API de red de NeoForge", exception);
        }
    }

    private static Method resolve() throws ReflectiveOperationException {
        Method cached = sendMethod;
        if (cached != null) {
            return cached;
        }
        synchronized (PacketSendCompat.class) {
            // Re-checked under the lock so threads that raced past the fast path resolve only
            // once.
            if (sendMethod != null) {
                return sendMethod;
            }
            ClassLoader loader = PacketSendCompat.class.getClassLoader();
            payloadClass = Class.forName(
                    "net.minecraft.network.protocol.common.custom.CustomPacketPayload", false, loader
            );
            Class<?> payloadArrayClass = Array.newInstance(payloadClass, 0).getClass();
            Class<?> distributor = Class.forName("net.neoforged.neoforge.network.PacketDistributor", false, loader);
            sendMethod = distributor.getMethod("sendToServer", payloadClass, payloadArrayClass);
            return sendMethod;
        }
    }
}
