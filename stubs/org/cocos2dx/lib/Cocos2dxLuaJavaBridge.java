// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxLuaJavaBridge: prints each Lua call and keeps what the Lua side received.
package org.cocos2dx.lib;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Cocos2dxLuaJavaBridge {

    /** last value passed to each Lua function id */
    public static final Map<Integer, String> lastValues = Collections.synchronizedMap(new HashMap<Integer, String>());
    /** Lua function ids that were released */
    public static final Set<Integer> released = Collections.synchronizedSet(new HashSet<Integer>());

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        System.out.println("LUA " + luaFunctionId + " " + value);
        lastValues.put(luaFunctionId, value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        System.out.println("LUA release " + luaFunctionId);
        released.add(luaFunctionId);
        return 0;
    }
}
