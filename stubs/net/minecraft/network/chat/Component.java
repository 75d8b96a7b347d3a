// Stand-in for the game/Forge class net.minecraft.network.chat.Component: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;

/**
 * Builds components from JSON by recursing over strings, arrays and objects, but only reads text,
 * translate, with, color, bold, italic and extra; the game's serializer also reads keys such as
 * underlined, clickEvent and hoverEvent.
 */
public interface Component {
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); } // literal
    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); } // translatable
    static MutableComponent translatable(String key) { return m_237115_(key); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); } // translatable
    static MutableComponent m_237119_() { return m_237113_(""); } // empty

    Style m_7383_(); // getStyle

    List<Component> m_7360_(); // getSiblings

    String getString();

    MutableComponent m_6881_(); // copy

    class Serializer {
        public static MutableComponent m_130701_(String json) { // fromJson
            return fromElement(com.google.gson.JsonParser.parseString(json));
        }

        private static MutableComponent fromElement(com.google.gson.JsonElement json) {
            if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent out = null;
                for (com.google.gson.JsonElement part : json.getAsJsonArray()) {
                    MutableComponent c = fromElement(part);
                    if (out == null) out = c; else out.m_7220_(c);
                }
                // An empty array gives an empty component here, where the game throws a
                // JsonParseException.
                return out == null ? Component.m_237119_() : out;
            }
            com.google.gson.JsonObject object = json.getAsJsonObject();
            MutableComponent out;
            if (object.has("text")) {
                out = Component.m_237113_(object.get("text").getAsString());
            } else if (object.has("translate")) {
                java.util.List<Object> args = new java.util.ArrayList<>();
                if (object.has("with")) for (com.google.gson.JsonElement a : object.getAsJsonArray("with")) args.add(fromElement(a));
                out = Component.m_237110_(object.get("translate").getAsString(), args.toArray());
            } else {
                out = Component.m_237119_();
            }
            Style style = Style.f_131099_;
            if (object.has("color")) {
                String color = object.get("color").getAsString();
                if (color.startsWith("#")) {
                    style = style.m_178520_(Integer.parseInt(color.substring(1), 16));
                } else {
                    for (net.minecraft.ChatFormatting f : net.minecraft.ChatFormatting.values()) {
                        if (f.name().equalsIgnoreCase(color)) style = style.m_131157_(f);
                    }
                }
            }
            if (object.has("bold")) style = style.m_131136_(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.m_131155_(object.get("italic").getAsBoolean());
            out.m_6270_(style);
            if (object.has("extra")) for (com.google.gson.JsonElement e : object.getAsJsonArray("extra")) out.m_7220_(fromElement(e));
            return out;
        }
    }
}
