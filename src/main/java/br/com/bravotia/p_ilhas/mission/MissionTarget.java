/*
 * Parses a mission target string into one of three forms (match anything, a tag, or a set of
 * literal names) and tests event names plus the event's context tags against it. parse picks the
 * form once. matches upper-cases and trims each incoming name and applies that form, with Material
 * and EntityType overloads passing the constant name. invalidEntries checks literal names against
 * Bukkit's Material and EntityType, depending on the MissionType, so configs can be validated. A
 * tag target passes either through the event's context tags or through a built-in name table for
 * that tag.
 */
package br.com.bravotia.p_ilhas.mission;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public final class MissionTarget {
    private final String raw;
    /**
     * True when every name matches; set for blank, ANY, * or an empty LIST: target.
     */
    private final boolean any;
    /**
     * Normalized tag for TAG: targets, and empty for the other forms, which is how matches tells
     * them apart.
     */
    private final String tag;
    private final Set<String> values;

    private MissionTarget(String raw, boolean any, String tag, Set<String> values) {
        // Keeps the original spelling, only trimmed, for display through raw(); matching uses the
        // normalized forms instead.
        this.raw = raw == null ? "" : raw.trim();
        this.any = any;
        this.tag = tag;
        this.values = values == null ? Set.of() : values;
    }

    public static MissionTarget parse(String raw) {
        String normalized = normalize(raw);
        // A null input normalizes to an empty string, so null also yields an any-target.
        if (normalized.isBlank() || normalized.equals("ANY") || normalized.equals("*")) {
            return new MissionTarget(raw, true, "", Set.of());
        }
        if (normalized.startsWith("TAG:")) {
            // The prefix test runs on the upper-cased text, so "tag:hostile_mobs" is accepted and
            // its alias becomes HOSTILE.
            return new MissionTarget(raw, false, normalizeTag(normalized.substring("TAG:".length())), Set.of());
        }
        if (normalized.startsWith("LIST:")) {
            // Splits on runs of commas, semicolons or spaces; for example "list: stone,
            // dirt;;sand" becomes STONE, DIRT and SAND, with the empty piece left by the leading
            // space dropped.
            Set<String> parsed = Arrays.stream(normalized.substring("LIST:".length()).split("[,; ]+"))
                    .map(String::trim)
                    .filter(value -> !value.isBlank())
                    .collect(Collectors.toUnmodifiableSet());
            // A list with no entries, such as "LIST:", is treated as matching anything rather than
            // nothing.
            return new MissionTarget(raw, parsed.isEmpty(), "", parsed);
        }
        // Any other text is one literal name compared exactly after upper-casing.
        return new MissionTarget(raw, false, "", Set.of(normalized));
    }

    public boolean matches(String target, Collection<String> contextTags) {
        if (any) {
            return true;
        }

        String normalizedTarget = normalize(target);
        // Context tags get the same alias mapping, so an event tagged HOSTILE_MOBS satisfies
        // TAG:HOSTILE.
        Set<String> context = contextTags == null
                ? Set.of()
                : contextTags.stream().map(MissionTarget::normalizeTag).collect(Collectors.toUnmodifiableSet());
        if (!tag.isBlank()) {
            // For example, TAG:LOGS matches OAK_LOG even with no context tags, through the suffix
            // table.
            return context.contains(tag) || tagMatchesValue(tag, normalizedTarget);
        }
        // Literal targets ignore context tags entirely.
        return values.contains(normalizedTarget);
    }

    public boolean matches(Material material, Collection<String> contextTags) {
        // A null material returns false even for an any-target, because the null check comes
        // before delegating.
        return material != null && matches(material.name(), contextTags);
    }

    public boolean matches(EntityType entityType, Collection<String> contextTags) {
        return entityType != null && matches(entityType.name(), contextTags);
    }

    public boolean isAny() {
        return any;
    }

    public String raw() {
        return raw;
    }

    /**
     * Returns the sorted names that would not be recognized for this mission type; an empty list
     * means the target is acceptable.
     */
    public List<String> invalidEntries(MissionType type) {
        if (any) {
            return List.of();
        }
        if (!tag.isBlank()) {
            // Unknown tags are reported with their TAG: prefix so the message matches the config
            // syntax.
            return isKnownTag(tag) ? List.of() : List.of("TAG:" + tag);
        }
        Set<String> invalid = new HashSet<>();
        for (String value : values) {
            if (!validValue(type, value)) {
                invalid.add(value);
            }
        }
        return invalid.stream().sorted().toList();
    }

    /**
     * Tags accepted in TAG: targets; aliases are mapped first, so HOSTILE_MOBS counts as known.
     */
    public static boolean isKnownTag(String raw) {
        return switch (normalizeTag(raw)) {
            case "HOSTILE", "PASSIVE", "LOGS", "LOG", "LEAVES", "SAPLINGS", "ORES", "ORE", "CROPS", "CROP",
                 "SEEDS", "FISH", "ANIMALS", "FOOD", "WOOL", "SELL_ITEMS", "SELL_VALUE", "COMPLETE_MISSIONS",
                 "VISITOR", "VISITED_ISLAND" -> true;
            default -> false;
        };
    }

    /**
     * Expects the tag already normalized and the value upper-cased, as matches and validValue pass
     * them.
     */
    private static boolean tagMatchesValue(String tag, String value) {
        return switch (tag) {
            case "LOGS", "LOG" -> value.endsWith("_LOG") || value.endsWith("_STEM") || value.endsWith("_HYPHAE");
            case "LEAVES" -> value.endsWith("_LEAVES") || value.equals("AZALEA") || value.equals("FLOWERING_AZALEA");
            case "SAPLINGS" -> value.endsWith("_SAPLING") || value.equals("BAMBOO") || value.equals("SUGAR_CANE");
            case "ORES", "ORE" -> value.endsWith("_ORE") || value.equals("ANCIENT_DEBRIS")
                    || value.equals("RAW_IRON_BLOCK") || value.equals("RAW_GOLD_BLOCK") || value.equals("RAW_COPPER_BLOCK");
            case "CROPS", "CROP" -> value.equals("WHEAT") || value.equals("CARROTS") || value.equals("POTATOES")
                    || value.equals("BEETROOTS") || value.equals("NETHER_WART") || value.equals("COCOA")
                    || value.equals("MELON") || value.equals("PUMPKIN") || value.equals("SUGAR_CANE")
                    || value.equals("BAMBOO") || value.equals("CACTUS");
            case "SEEDS" -> value.endsWith("_SEEDS") || value.equals("WHEAT_SEEDS") || value.equals("PUMPKIN_SEEDS")
                    || value.equals("MELON_SEEDS") || value.equals("BEETROOT_SEEDS");
            case "FISH" -> value.endsWith("_FISH") || value.equals("COD") || value.equals("SALMON")
                    || value.equals("PUFFERFISH") || value.equals("TROPICAL_FISH");
            case "FOOD" -> {
                // FOOD has no name table and asks Bukkit whether the named material is edible.
                Material material = Material.matchMaterial(value);
                yield material != null && material.isEdible();
            }
            case "ANIMALS" -> value.equals("ANIMALS") || value.equals("PASSIVE") || value.equals("COW")
                    || value.equals("SHEEP") || value.equals("PIG") || value.equals("CHICKEN") || value.equals("RABBIT")
                    || value.equals("HORSE") || value.equals("DONKEY") || value.equals("MULE") || value.equals("LLAMA")
                    || value.equals("GOAT") || value.equals("MOOSHROOM") || value.equals("CAMEL") || value.equals("TURTLE")
                    || value.equals("WOLF") || value.equals("CAT") || value.equals("FOX") || value.equals("BEE");
            case "WOOL" -> value.endsWith("_WOOL");
            // These tags have no name table, so a value matches only when it equals the tag
            // itself.
            case "HOSTILE", "PASSIVE", "SELL_ITEMS", "SELL_VALUE", "COMPLETE_MISSIONS", "VISITOR", "VISITED_ISLAND" -> value.equals(tag);
            default -> false;
        };
    }

    private static boolean validValue(MissionType type, String value) {
        if (value == null || value.isBlank() || value.equals("ANY") || value.equals("*")) {
            return true;
        }

        // Entity missions accept any EntityType constant and, failing that, only names in the
        // hostile, passive or animal tables.
        if (isEntityType(type)) {
            try {
                EntityType.valueOf(value);
                return true;
            } catch (IllegalArgumentException ignored) {
                return tagMatchesValue("HOSTILE", value) || tagMatchesValue("PASSIVE", value) || tagMatchesValue("ANIMALS", value);
            }
        }

        if (isMaterialType(type)) {
            // Material missions accept any name Material.matchMaterial resolves, or a name in one
            // of the listed tag tables.
            return Material.matchMaterial(value) != null || tagMatchesValue("FOOD", value)
                    || tagMatchesValue("FISH", value) || tagMatchesValue("LOGS", value)
                    || tagMatchesValue("CROPS", value) || tagMatchesValue("ORES", value)
                    || tagMatchesValue("WOOL", value);
        }

        // Other mission types, such as island level or bank goals, do not check names at all.
        return true;
    }

    private static boolean isEntityType(MissionType type) {
        return switch (type) {
            case MOB_KILL, HOSTILE_MOB_KILL, PASSIVE_MOB_KILL, BREED_ANIMALS, TAME_ANIMAL, SHEAR_ANIMAL, MILK_COW -> true;
            default -> false;
        };
    }

    private static boolean isMaterialType(MissionType type) {
        return switch (type) {
            case BREAK_BLOCK, PLACE_BLOCK, FARM_HARVEST, FARM_PLANT, TREE_CHOP, GENERATOR_MINE, FISH, CRAFT,
                 SMELT, COLLECT_ITEM, DELIVER_ITEM, CONSUME_ITEM, ENCHANT_ITEM, REPAIR_ITEM, BUCKET_FILL,
                 BUCKET_EMPTY, SELL_ITEMS -> true;
            default -> false;
        };
    }

    static String normalize(String raw) {
        return raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Maps the plural aliases HOSTILE_MOBS and PASSIVE_MOBS onto HOSTILE and PASSIVE; every other
     * tag is only trimmed and upper-cased.
     */
    static String normalizeTag(String raw) {
        String normalized = normalize(raw);
        return switch (normalized) {
            case "HOSTILE_MOBS" -> "HOSTILE";
            case "PASSIVE_MOBS" -> "PASSIVE";
            default -> normalized;
        };
    }
}
