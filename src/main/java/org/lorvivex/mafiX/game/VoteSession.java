/*
 * Runs a single vote round. The constructor fixes the voter ids and a seat-sorted candidate list,
 * start launches a BossTimer whose expiry calls finish, and vote and removeVoter record changes
 * and re-render chat for every viewer. Votes map each voter id to a candidate number, so a second
 * vote from the same voter replaces the first. The round ends once every remaining voter has
 * voted, when no voters remain, or when the timer expires. finish runs onFinish at most once,
 * cancel stops the timer without calling it, and result tallies the map to pick a single winner.
 */
package org.lorvivex.mafiX.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.lorvivex.mafiX.MafiX;
import org.lorvivex.mafiX.config.Lang;
import org.lorvivex.mafiX.util.Util;
import org.bukkit.entity.Player;

/**
 * One vote round. Voters pick a number; the session re-renders the candidate
 * list in chat until everyone has voted or the timer runs out.
 */
public final class VoteSession {

    /**
     * HEAL is the only kind in which a voter may pick themselves, and DAY is the only kind in
     * which voters still see candidates they cannot click.
     */
    public enum Kind { MAFIA_KILL, DON_CHECK, COMMISSAR_CHECK, HEAL, MANIAC_KILL, VISIT, DAY, BOMB }

    private final Game game;
    private final Kind kind;
    private final String titleKey;
    /**
     * Holds voter ids in insertion order and shrinks as removeVoter drops voters; the round is
     * complete when the keys of votes cover this set.
     */
    private final Set<UUID> voters;
    private final List<Participant> candidates;
    /**
     * Per-pair filter checked both when a vote is cast and when render decides whether a candidate
     * is clickable for a viewer.
     */
    private final BiPredicate<Participant, Participant> allowed; // (voter, candidate)
    /**
     * Queried again on every render and bossbar update, so changes to the audience take effect
     * without rebuilding the session.
     */
    private final Supplier<Collection<Participant>> viewers;
    private final boolean showVoters;
    private final Consumer<VoteSession> onFinish;
    /**
     * Maps each voter id to the chosen candidate's number, not seat; each voter has one entry, and
     * it is overwritten on a re-vote.
     */
    private final Map<UUID, Integer> votes = new HashMap<>();
    private BossTimer timer;
    private boolean finished;

    public VoteSession(Game game, Kind kind, String titleKey, Collection<Participant> voters,
                       List<Participant> candidates, BiPredicate<Participant, Participant> allowed,
                       Supplier<Collection<Participant>> viewers, boolean showVoters,
                       Consumer<VoteSession> onFinish) {
        this.game = game;
        this.kind = kind;
        this.titleKey = titleKey;
        this.voters = new LinkedHashSet<>();
        for (Participant p : voters) this.voters.add(p.id());
        // Copies the candidates and sorts them by seat, so the chat listing order does not depend
        // on the caller's list order.
        this.candidates = new ArrayList<>(candidates);
        this.candidates.sort((a, b) -> Integer.compare(a.seat(), b.seat()));
        this.allowed = allowed;
        this.viewers = viewers;
        this.showVoters = showVoters;
        this.onFinish = onFinish;
    }

    public Kind kind() { return kind; }
    public Map<UUID, Integer> votes() { return votes; }
    public boolean finished() { return finished; }
    public boolean isVoter(UUID id) { return voters.contains(id); }

    public void start(int seconds) {
        // The title function rebuilds the bossbar text from the remaining seconds, and expiry
        // calls finish, so a timeout closes the round the same way a complete vote does.
        timer = new BossTimer(game, seconds, BossBar.Color.RED,
                rem -> MafiX.get().lang().get("vote.bossbar",
                        "title", MafiX.get().lang().get(titleKey), "time", Util.time(rem)),
                this::viewerPlayers, this::finish).start();
        // Renders after the timer exists, so the header shows the starting time instead of 0.
        render();
    }

    /**
     * Builds the bossbar audience from viewers who are online and have not left.
     */
    private Collection<Player> viewerPlayers() {
        List<Player> list = new ArrayList<>();
        for (Participant p : viewers.get()) {
            Player pl = p.player();
            if (pl != null && !p.left()) list.add(pl);
        }
        return list;
    }

    /** Cast a vote. Returns null on success or a lang key explaining failure. */
    public String vote(Participant voter, int number) {
        if (finished) return "vote.closed";
        if (!voters.contains(voter.id())) return "vote.not-voter";
        Participant target = null;
        // Scans every candidate without stopping, so if numbers repeat, the last candidate with
        // the matching number is taken.
        for (Participant c : candidates) if (c.number() == number) target = c;
        if (target == null || !target.active()) return "vote.invalid";
        // Self-votes are rejected unless this is a HEAL round.
        if (target.id().equals(voter.id()) && kind != Kind.HEAL) return "vote.self";
        if (!allowed.test(voter, target)) return "vote.invalid";
        // put replaces any earlier choice, so a voter can change their vote until the round
        // closes.
        votes.put(voter.id(), target.number());
        Player vp = voter.player();
        if (vp != null) Util.play(vp, MafiX.get().cfg().sound("vote", "minecraft:ui.button.click"),
                Sound.Source.MASTER, 1f, 1f);
        // Renders before finishing so viewers see the final tally. Example: voters {A,B}, A has
        // already voted, B votes now; the keys now cover both, so finish runs.
        if (votes.keySet().containsAll(voters)) { render(); finish(); }
        else render();
        return null;
    }

    /** Drop a voter (left / died) and re-check completion. */
    public void removeVoter(UUID id) {
        // After the round has closed, leavers no longer change votes or the result.
        if (finished) return;
        voters.remove(id);
        votes.remove(id);
        // Some candidates may no longer be valid targets; drop their votes.
        votes.values().removeIf(n -> {
            for (Participant c : candidates) if (c.number() == n && !c.active()) return true;
            return false;
        });
        // An empty voter set also finishes, so a round whose last voter leaves does not wait for
        // the timer. Otherwise completion is checked as in vote, but finish runs here without a
        // final render.
        if (!voters.isEmpty() && votes.keySet().containsAll(voters)) { finish(); }
        else if (voters.isEmpty()) { finish(); }
        else render();
    }

    /**
     * Counts every recorded vote for the target's number, whether or not the voter is still in the
     * voter set.
     */
    public int count(Participant target) {
        int n = 0;
        for (int v : votes.values()) if (v == target.number()) n++;
        return n;
    }

    /** The active candidate with strictly most votes, or null on a tie/empty. */
    public Participant result(Set<UUID> ignored) {
        Map<Integer, Integer> tally = new HashMap<>();
        for (var e : votes.entrySet()) {
            // Votes from ignored voters are skipped entirely, so they neither add to a count nor
            // create a tie.
            if (ignored != null && ignored.contains(e.getKey())) continue;
            tally.merge(e.getValue(), 1, Integer::sum);
        }
        int best = 0;
        Integer bestNum = null;
        boolean tie = false;
        // A higher count resets tie, so only a tie at the top value matters. Example: tallies 3→2,
        // 5→2, 7→3 yield number 7 in any iteration order.
        for (var e : tally.entrySet()) {
            if (e.getValue() > best) { best = e.getValue(); bestNum = e.getKey(); tie = false; }
            else if (e.getValue() == best) tie = true;
        }
        // Returns null when there are no votes or when two numbers share the top count.
        if (bestNum == null || tie) return null;
        // A winner who is no longer active yields null; the next-highest candidate is not chosen
        // instead.
        for (Participant c : candidates) if (c.number() == bestNum && c.active()) return c;
        return null;
    }

    public Participant result() { return result(null); }

    /** Push current state to every viewer as chat lines. */
    public void render() {
        Lang lang = MafiX.get().lang();
        // Before start the timer is null, so the header shows zero time.
        int remaining = timer == null ? 0 : timer.remaining();
        for (Participant viewer : viewers.get()) {
            Player p = viewer.player();
            if (p == null || viewer.left()) continue;
            List<Component> lines = new ArrayList<>();
            lines.add(Component.empty());
            lines.add(lang.get("vote.header", "title", lang.get(titleKey),
                    "time", Util.time(remaining)));
            // Each viewer gets a personal list, and voting is offered only to voters while the
            // round is open.
            boolean canVote = voters.contains(viewer.id()) && !finished;
            Integer my = votes.get(viewer.id());
            for (Participant c : candidates) {
                if (!c.active()) continue;
                boolean clickable = canVote && !(c.id().equals(viewer.id()) && kind != Kind.HEAL)
                        && allowed.test(viewer, c);
                // Voters outside DAY rounds do not see candidates they cannot pick at all. In DAY
                // rounds, and for non-voters, those candidates stay listed in gray.
                if (canVote && !clickable && kind != Kind.DAY) continue;
                // Gold marks the viewer's own choice, yellow a clickable candidate, and gray
                // anything else.
                Component name = Component.text("[" + c.label() + "]",
                        my != null && my == c.number() ? NamedTextColor.GOLD
                                : clickable ? NamedTextColor.YELLOW : NamedTextColor.GRAY);
                if (my != null && my == c.number()) name = name.decorate(TextDecoration.BOLD);
                if (clickable) {
                    // Clicking sends the candidate's number as a /mafia vote command.
                    name = name.clickEvent(ClickEvent.runCommand("/mafia vote " + c.number()))
                            .hoverEvent(HoverEvent.showText(lang.get("vote.hover", "name", c.label())));
                }
                Component line = Component.text("  ").append(name)
                        .append(lang.get("vote.count", "count", String.valueOf(count(c))));
                // Lists voters by number, looking each one up in the game; ids the game no longer
                // returns are skipped.
                if (showVoters) {
                    List<String> who = new ArrayList<>();
                    for (var e : votes.entrySet()) {
                        if (e.getValue() == c.number()) {
                            Participant v = game.participant(e.getKey());
                            if (v != null) who.add(String.valueOf(v.number()));
                        }
                    }
                    if (!who.isEmpty()) line = line.append(lang.get("vote.voters", "list", String.join(", ", who)));
                }
                lines.add(line);
            }
            if (canVote) lines.add(lang.get("vote.hint"));
            int clear = MafiX.get().cfg().chatClearLines();
            // Sends blank lines first so older chat scrolls away. For example, clear 3 sends " \n
            // \n ", which is three lines.
            if (clear > 0) p.sendMessage(Component.text(" " + "\n ".repeat(clear - 1)));
            for (Component l : lines) p.sendMessage(l);
        }
    }

    /**
     * The finished guard keeps onFinish to one call, whether the trigger is the timer, a
     * completing vote or removeVoter.
     */
    public void finish() {
        if (finished) return;
        finished = true;
        if (timer != null) timer.cancel();
        if (onFinish != null) onFinish.accept(this);
    }

    /**
     * Closes the round without invoking onFinish; any later finish call returns at once because
     * finished is already set.
     */
    public void cancel() {
        finished = true;
        if (timer != null) timer.cancel();
    }

    public void hideFor(Player p) { if (timer != null) timer.hideFor(p); }

    /** One-line summary of the session outcome. */
    public Component summary() {
        // Uses result with no ignored voters, so a tie or an empty vote shows the "nobody" text.
        Participant r = result();
        return r == null ? MafiX.get().lang().get("vote.nobody") : Lang.parse("<white>" + r.label());
    }
}
