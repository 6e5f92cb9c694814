package org.lorvivex.mafiX.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Сообщения плагина из messages.yml. Строки разбираются MiniMessage.
 *
 * Плейсхолдеры — именованные: {@code <name>}. Передаём пары (key, value),
 * где value — Component/ComponentLike (вставляется как есть) либо любое
 * другое значение (вставляется как текст без разбора тегов).
 */
public final class Lang {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final YamlConfiguration messages;
    private final YamlConfiguration defaults; // из JAR — запасной вариант для недостающих ключей

    public Lang(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        this.messages = YamlConfiguration.loadConfiguration(file);

        YamlConfiguration def = new YamlConfiguration();
        InputStream in = plugin.getResource("messages.yml");
        // With no bundled messages.yml the defaults stay empty, and missing keys render as the red
        // [key] marker.
        if (in != null) {
            def = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        this.defaults = def;
    }

    /** Сырая MiniMessage-строка по ключу (без префикса).
     *  Нет ключа ни в файле, ни в JAR — красный маркер {@code [key]}. */
    public String raw(String key) {
        String s = messages.getString(key);
        // The user file wins. The JAR value is used only when the key is absent or not a string in
        // the file.
        if (s == null) s = defaults.getString(key);
        return s == null ? "<red>[" + key + "]</red>" : s;
    }

    /** Список сырых строк (lore / lines). Пусто, если ключа нет. */
    public List<String> rawList(String key) {
        List<String> list = messages.getStringList(key);
        // An explicitly empty list in the file also falls back to the JAR list, so a list cannot
        // be blanked by setting it to [].
        if (list.isEmpty()) list = defaults.getStringList(key);
        return list;
    }

    /** Компонент по ключу с подстановкой плейсхолдеров. */
    public Component get(String key, Object... kv) {
        return parse(raw(key), kv);
    }

    /** Список компонентов по ключу — без курсива. */
    public List<Component> list(String key, Object... kv) {
        List<Component> out = new ArrayList<>();
        for (String line : rawList(key)) {
            // Each line is parsed on its own with the same pairs, so a tag cannot span lines.
            out.add(parse(line, kv).decoration(TextDecoration.ITALIC, false));
        }
        return out;
    }

    /** Имя/lore предмета — с явным выключением курсивного стиля. */
    public Component item(String key, Object... kv) {
        return get(key, kv).decoration(TextDecoration.ITALIC, false);
    }

    /** Сообщение в чат с префиксом. key — ключ без префикса. */
    public void send(CommandSender to, String key, Object... kv) {
        // The prefix and the message are joined before parsing. Placeholders therefore resolve in
        // both parts, and a tag left open in the prefix also styles the message.
        String full = raw("prefix") + raw(key);
        to.sendMessage(parse(full, kv));
    }

    // ---------- разбор ----------

    public static Component parse(String text, Object... kv) {
        return MM.deserialize(text, resolvers(kv));
    }

    /**
     * Строит набор плейсхолдеров из плоских пар (key, value, key, value, ...).
     * Значение-{@link ComponentLike} ставится как есть; всё остальное — как текст (escaped).
     */
    private static TagResolver resolvers(Object... kv) {
        TagResolver.Builder b = TagResolver.builder();
        // The loop reads pairs, so an odd trailing key without a value is dropped. For example,
        // ("a", 1, "b") defines only <a>.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String name = String.valueOf(kv[i]);
            Object v = kv[i + 1];
            if (v instanceof ComponentLike c) {
                b.resolver(Placeholder.component(name, c));
            } else {
                // Non-component values are inserted unparsed, so a value like "<red>x" shows its
                // angle brackets literally instead of applying as a tag.
                b.resolver(Placeholder.unparsed(name, String.valueOf(v)));
            }
        }
        return b.build();
    }
}
