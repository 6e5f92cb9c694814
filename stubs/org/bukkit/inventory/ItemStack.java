// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("type is null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (a fresh one of the material's kind if none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        if (type.isAir()) return null;
        // Only written books, player heads and firework rockets get a special meta kind here, and
        // every other material gets a plain ItemMeta; in Paper many more materials, such as
        // potions or leather armour, get their own meta type.
        return switch (type) {
            case WRITTEN_BOOK -> new BookMeta();
            case PLAYER_HEAD -> new SkullMeta();
            case FIREWORK_ROCKET -> new FireworkMeta();
            default -> new ItemMeta();
        };
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) { return editMeta(ItemMeta.class, editor); }

    /** false (and nothing done) when the meta is not of that class. */
    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> editor) {
        ItemMeta m = getItemMeta();
        if (!kind.isInstance(m)) return false;
        editor.accept(kind.cast(m));
        this.meta = m;
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    // Byte form: count, then per slot a present flag and the fields below. Null and air are absent.

    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack it : items) {
                out.writeBoolean(it != null && !it.type.isAir());
                if (it == null || it.type.isAir()) continue;
                out.writeUTF(it.type.name());
                out.writeInt(it.amount);
                ItemMeta m = it.meta;
                out.writeBoolean(m != null);
                if (m == null) continue;
                writeText(out, m.displayName());
                writeTexts(out, m.lore());
                PersistentDataContainer pdc = m.getPersistentDataContainer();
                List<NamespacedKey> keys = new ArrayList<>();
                for (NamespacedKey k : pdc.getKeys()) if (pdc.has(k, PersistentDataType.STRING)) keys.add(k);
                out.writeInt(keys.size());
                for (NamespacedKey k : keys) {
                    out.writeUTF(k.toString());
                    writeString(out, pdc.get(k, PersistentDataType.STRING));
                }
                Boolean glint = m.getEnchantmentGlintOverride();
                out.writeByte(glint == null ? -1 : glint ? 1 : 0);
                out.writeInt(m.getItemFlags().size());
                for (ItemFlag f : m.getItemFlags()) out.writeUTF(f.name());
                out.writeBoolean(m instanceof BookMeta);
                if (m instanceof BookMeta b) {
                    writeText(out, b.title());
                    writeText(out, b.author());
                    writeTexts(out, b.pages());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (!in.readBoolean()) continue;
                ItemStack it = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                items[i] = it;
                if (!in.readBoolean()) continue;
                ItemMeta m = it.getItemMeta();
                m.displayName(readText(in));
                m.lore(readTexts(in));
                for (int n = in.readInt(); n > 0; n--) {
                    NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                    m.getPersistentDataContainer().set(key, PersistentDataType.STRING, readString(in));
                }
                byte glint = in.readByte();
                m.setEnchantmentGlintOverride(glint < 0 ? null : glint == 1);
                for (int n = in.readInt(); n > 0; n--) m.addItemFlags(ItemFlag.valueOf(in.readUTF()));
                if (in.readBoolean()) {
                    Component title = readText(in), author = readText(in);
                    List<Component> pages = readTexts(in);
                    if (m instanceof BookMeta b) b.title(title).author(author).pages(pages);
                }
                it.meta = m;
            }
            return items;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("bad item bytes", e);
        }
    }

    // Strings are length-prefixed UTF-8 (-1 for null); text is stored as MiniMessage.

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) { out.writeInt(-1); return; }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeText(DataOutputStream out, Component c) throws IOException {
        writeString(out, c == null ? null : MiniMessage.miniMessage().serialize(c));
    }

    private static Component readText(DataInputStream in) throws IOException {
        String s = readString(in);
        return s == null ? null : MiniMessage.miniMessage().deserialize(s);
    }

    private static void writeTexts(DataOutputStream out, List<Component> list) throws IOException {
        out.writeInt(list == null ? -1 : list.size());
        if (list != null) for (Component c : list) writeText(out, c);
    }

    private static List<Component> readTexts(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        List<Component> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(readText(in));
        return list;
    }
}
