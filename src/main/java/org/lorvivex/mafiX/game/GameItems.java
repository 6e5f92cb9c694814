/*
 * Builds the player-held items for the game and recognises them later. Each item gets a display
 * name and lore from language keys and is tagged in its persistent data with a type string. type()
 * reads that tag back, so click handlers can tell these items from ordinary ones. Lobby items go
 * into fixed hotbar slots. The role card is a written book with one page for the role and, when
 * configured, a second page of rules.
 */
package org.lorvivex.mafiX.game;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.TextDecoration;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.config.Lang;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataType;

/** Предметы лобби и карточка роли — книга с описанием. */
public final class GameItems {

    /** Значения PDC для type, используемые предметами. */
    public static final String DEATH_EFFECT = "death_effect";
    /**
     * Type values stored in each item's PDC under the plugin's item key. type() returns one of
     * them.
     */
    public static final String DEATH_SOUND = "death_sound";
    public static final String SETTINGS = "settings";
    public static final String LEAVE = "leave";
    public static final String ROLE_CARD = "role_card";

    /**
     * Hotbar indexes 0 to 8. SLOT_ROLE_CARD shares slot 0 with SLOT_EFFECT.
     */
    public static final int SLOT_EFFECT = 0;
    public static final int SLOT_SOUND = 1;
    public static final int SLOT_SETTINGS = 4;
    public static final int SLOT_LEAVE = 8;
    public static final int SLOT_ROLE_CARD = 0;

    private GameItems() {
    }

    /**
     * Shared builder: a single item of mat with localized name and lore, tagged with type so
     * type() can identify it.
     */
    private static ItemStack make(Material mat, String type, String nameKey, String loreKey) {
        ItemStack item = new ItemStack(mat);
        Lang lang = MafiX.get().lang();
        item.editMeta(m -> {
            m.displayName(lang.item(nameKey));
            m.lore(lang.list(loreKey));
            m.getPersistentDataContainer().set(MafiX.get().keys().item,
                    PersistentDataType.STRING, type);
        });
        return item;
    }

    /** Значение PDC item предмета или null, если это не наш предмет. */
    public static String type(ItemStack item) {
        // Returns null early for null, air or meta-less stacks. A stack with meta but no tag also
        // yields null from the PDC lookup.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer()
                .get(MafiX.get().keys().item, PersistentDataType.STRING);
    }

    // --- Предметы игрока ---

    /** Выдаёт предметы лобби. Предмет настроек только у хоста (host=true). */
    public static void giveLobbyItems(Player p, boolean host) {
        PlayerInventory inv = p.getInventory();
        inv.setItem(SLOT_EFFECT, make(Material.BOOK, DEATH_EFFECT, "items.death-effect.name",
                "items.death-effect.lore"));
        inv.setItem(SLOT_SOUND, make(Material.BOOK, DEATH_SOUND, "items.death-sound.name",
                "items.death-sound.lore"));
        // For a non-host, null clears slot 4, so a settings item left from an earlier host role is
        // removed.
        inv.setItem(SLOT_SETTINGS, host ? settingsItem() : null);
        inv.setItem(SLOT_LEAVE, leaveItem());
        // Selects the death-effect book as the held item.
        inv.setHeldItemSlot(SLOT_EFFECT);
    }

    public static ItemStack settingsItem() {
        return make(Material.COMPARATOR, SETTINGS, "items.settings.name",
                "items.settings.lore");
    }

    public static ItemStack leaveItem() {
        return make(Material.RED_BED, LEAVE, "items.leave.name", "items.leave.lore");
    }

    /** Создаёт книгу с описанием роли: первая страница – описание роли; вторая – правила. */
    public static ItemStack roleCard(Role role) {
        Lang lang = MafiX.get().lang();
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        // The BookMeta variant of editMeta exposes title, author and pages.
        book.editMeta(BookMeta.class, m -> {
            m.title(Component.text(lang.raw("items.role-card.title")));
            m.author(Component.text(lang.raw("items.role-card.author")));
            m.displayName(lang.item("items.role-card.name", "role", role.component()));
            List<Component> pages = new ArrayList<>();
            // Страница роли
            List<Component> lines = new ArrayList<>();
            // First page: the role name in bold, a blank line, then each line from roles.<id>.card
            // parsed into a component.
            lines.add(role.component().decorate(TextDecoration.BOLD));
            lines.add(Component.empty());
            for (String line : lang.rawList("roles." + role.id() + ".card")) {
                lines.add(Lang.parse(line));
            }
            pages.add(Component.join(JoinConfiguration.newlines(), lines));
            // Страница правил
            List<Component> rules = new ArrayList<>();
            for (String line : lang.rawList("items.role-card.rules")) {
                rules.add(Lang.parse(line));
            }
            // With an empty rules list, the book has only the role page.
            if (!rules.isEmpty()) pages.add(Component.join(JoinConfiguration.newlines(), rules));
            m.pages(pages);
            // Tagged so type() returns ROLE_CARD for the book.
            m.getPersistentDataContainer().set(MafiX.get().keys().item,
                    PersistentDataType.STRING, ROLE_CARD);
        });
        return book;
    }
}
