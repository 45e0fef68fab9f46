/*
 * Keeps a synchronized map from a packed (code, kind) key to the PacketType the server accepts.
 * The add methods store types and the remove methods drop them. getPacketType and findPacketType
 * read them back. addPacketType works out the kind from the type's own flags. divertType changes
 * the stored objects in place, so it only reaches types that were added before it runs.
 */
package com.calvilin.radserver3;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The table of the packet types the server takes, by code and kind
 * (0 authentication, 1 accounting, 2 DM/CoA).
 */
final class SessionStore {
    /**
     * Each call on the map is synchronized on its own, but divertType's look-up-then-set loop is
     * not one atomic step.
     */
    private final Map types = Collections.synchronizedMap(new HashMap());

    private static Integer key(int code, int kind) {
        // Only the low 8 bits of the code are kept, above the kind. For example, code 4 of kind 1
        // gives (1 << 8) | 4 = 260. Code 257 of kind 0 gives key 1, the same key as code 1.
        return Integer.valueOf((kind << 8) | (code & 0xff));
    }

    void addAuthType(int code, int flags, int reg) {
        addPacketType(new PacketType(code, flags, 0, reg));
    }

    void addAcctType(int code, int flags, int reg) {
        addPacketType(new PacketType(code, flags, 1, reg));
    }

    void removeAuthType(int code) {
        types.remove(key(code, 0));
    }

    void removeAcctType(int code) {
        types.remove(key(code, 1));
    }

    /** Marks the registered authentication and accounting types of the code as extended. */
    void divertType(int code) {
        for (int kind = 0; kind < 2; kind++) {
            PacketType type = getPacketType(code, kind);
            if (type != null) {
                type.setExtended(true);
            }
        }
    }

    void addPacketType(PacketType type) {
        // Accounting is tested first, so a type that is both accounting and dynamic authorization
        // is filed under kind 1.
        int kind = type.isAccounting() ? 1 : type.isDynAuth() ? 2 : 0;
        // A type with the same code and kind as an earlier one replaces it.
        types.put(key(type.getCode(), kind), type);
    }

    PacketType findPacketType(int code, int kind) {
        return getPacketType(code, kind);
    }

    /** Returns the type, or null if the code is not taken on that kind of port. */
    PacketType getPacketType(int code, int kind) {
        return (PacketType) types.get(key(code, kind));
    }
}
