/*
 * Checks the rules behind the pet features by calling PetService directly and reading its result
 * codes. It covers who may change the appearance and which mobs are allowed, rising skill costs up
 * to a maximum, the expedition checks in order, the petting cooldown and who may care for the pet,
 * and damage protection. It also covers the pet's lifetime across island deletion, full reset and
 * a server restart. Islands and pets come from PetFixture, and interact comes from PetJobsTest, so
 * a true result means the pet listener consumed the click.
 */
package br.com.bravotia.p_ilhas.pet;

import static br.com.bravotia.p_ilhas.pet.PetFixture.body;
import static br.com.bravotia.p_ilhas.pet.PetFixture.island;
import static br.com.bravotia.p_ilhas.pet.PetFixture.islandOf;
import static br.com.bravotia.p_ilhas.pet.PetFixture.lastMessage;
import static br.com.bravotia.p_ilhas.pet.PetFixture.pets;
import static br.com.bravotia.p_ilhas.pet.PetFixture.state;
import static br.com.bravotia.p_ilhas.pet.PetJobsTest.interact;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.api.PetVisualType;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules the pet jobs rest on: who may change the pet, what a change may be, costs, care and the pet's lifetime. */
class PetRulesTest {

    /**
     * The member joins by invite and accept, so the test can tell membership apart from ownership.
     */
    @Test
    void appearanceRefusesStrangersMembersAndHiddenOwnersButNotTrustedCallers() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetRuleOwner", false);
        Player stranger = server.join("PetRuleStranger");
        Player member = server.join("PetRuleMember");
        server.command("PetRuleOwner", "/ilha convidar PetRuleMember");
        server.command("PetRuleMember", "/ilha aceitar");
        assertTrue(server.call(() -> island.isMember(member.getUniqueId())));
        PetService pets = pets(server);
        // A stranger gets NO_PERMISSION, and a member gets OWNER_ONLY.
        assertEquals("NO_PERMISSION", server.call(() -> pets.setVisualType(stranger, island, PetVisualType.SKULL)).code());
        assertEquals("OWNER_ONLY", server.call(() -> pets.setVisualType(member, island, PetVisualType.SKULL)).code());
        // Once the owner hides the pet from themselves, even the owner gets PET_HIDDEN, and the
        // type stays MOB.
        server.command("PetRuleOwner", "/ilha pet visual");
        assertEquals("PET_HIDDEN", server.call(() -> pets.setVisualType(server.player("PetRuleOwner"), island, PetVisualType.SKULL)).code());
        assertEquals(PetVisualType.MOB, server.call(() -> pets.appearance(island)).type());
        // The system call with an "API_TRUSTED" source passes in that same hidden state.
        assertTrue(server.call(() -> pets.setVisualTypeSystem(island, PetVisualType.SKULL, "API_TRUSTED")).success());
        assertEquals(PetVisualType.SKULL, server.call(() -> pets.appearance(island)).type());
    }

    @Test
    void onlyAllowedMobsAndTrustedMobsThatAreMobs() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetRuleMobs", false);
        PetService pets = pets(server);
        // ZOMBIE is not allowed for players. A trusted call still needs a mob, so ARMOR_STAND is
        // refused, and the body stays a cat.
        assertEquals("MOB_NOT_ALLOWED", server.call(() -> pets.setMobType(server.player("PetRuleMobs"), island, EntityType.ZOMBIE)).code());
        assertEquals("MOB_NOT_ALLOWED", server.call(() -> pets.setMobTypeSystem(island, EntityType.ARMOR_STAND, "API_TRUSTED")).code());
        assertEquals(EntityType.CAT, body(server, island).getType());
    }

    @Test
    void skillUpgradesCostMoreEachLevelUpToTheMaximum() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetRuleSkills", false);
        Player owner = server.player("PetRuleSkills");
        PetService pets = pets(server);
        // 250 experience is not enough for LUCK. A null skill gets INVALID_SKILL instead of an
        // exception.
        server.run(() -> pets.setExperienceAdmin(island, 250L));
        assertEquals("NOT_ENOUGH_POINTS", server.call(() -> pets.upgradeSkill(owner, island, PetSkillType.LUCK)).code());
        assertEquals("INVALID_SKILL", server.call(() -> pets.upgradeSkill(owner, island, null)).code());
        // A very large experience value gives only 25 points, which shows a cap.
        server.run(() -> pets.setExperienceAdmin(island, 1_000_000L));
        assertEquals(25, server.call(() -> pets.availableSkillPoints(state(server, island))));
        // Each CARE level costs its own number. Five upgrades cost 1+2+3+4+5 = 15 and leave 10.
        // The sixth upgrade is refused as SKILL_MAXED and spends nothing.
        for (int level = 1; level <= 5; level++) {
            assertTrue(server.call(() -> pets.upgradeSkill(owner, island, PetSkillType.CARE)).success());
        }
        assertEquals("SKILL_MAXED", server.call(() -> pets.upgradeSkill(owner, island, PetSkillType.CARE)).code());
        assertEquals(25 - (1 + 2 + 3 + 4 + 5), server.call(() -> pets.availableSkillPoints(state(server, island))));
    }

    @Test
    void expeditionNeedsLevelCareAndNoOtherExpedition() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetRuleTrip", false);
        Player owner = server.player("PetRuleTrip");
        Player stranger = server.join("PetRuleTripStranger");
        PetService pets = pets(server);
        // Each refusal is tested with one condition failing: a stranger, an unknown id ("lua"), a
        // trip needing a higher level ("caverna") and a claim with no trip.
        assertEquals("NO_PERMISSION", server.call(() -> pets.startExpedition(stranger, island, "floresta")).code());
        assertEquals("EXPEDITION_NOT_FOUND", server.call(() -> pets.startExpedition(owner, island, "lua")).code());
        assertEquals("LEVEL_TOO_LOW", server.call(() -> pets.startExpedition(owner, island, "caverna")).code());
        assertEquals("NO_EXPEDITION", server.call(() -> pets.claimExpedition(owner, island)).code());
        // Hunger 20 is below the care needed, so the start is refused. At 100 the start succeeds.
        server.run(() -> state(server, island).setHunger(20));
        assertEquals("CARE_TOO_LOW", server.call(() -> pets.startExpedition(owner, island, "floresta")).code());
        server.run(() -> state(server, island).setHunger(100));
        assertTrue(server.call(() -> pets.startExpedition(owner, island, "floresta")).success());
        // While the trip runs, a second start gets EXPEDITION_ACTIVE and an early claim gets
        // EXPEDITION_NOT_READY. Cancelling ends the trip.
        assertEquals("EXPEDITION_ACTIVE", server.call(() -> pets.startExpedition(owner, island, "floresta")).code());
        assertEquals("EXPEDITION_NOT_READY", server.call(() -> pets.claimExpedition(owner, island)).code());
        assertTrue(server.call(() -> pets.cancelExpedition(owner, island)).success());
        assertFalse(state(server, island).hasActiveExpedition());
    }

    @Test
    void pettingHasACooldownAndOnlyMembersCare() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetRuleCare", false);
        server.join("PetRuleCareStranger");
        Entity pet = body(server, island);
        // Happiness starts at 50. Two pets in a row are both consumed, but the second falls inside
        // the cooldown, so happiness rises once to 60 and one pet is counted.
        server.run(() -> state(server, island).setHappiness(50));
        assertTrue(interact(server, "PetRuleCare", pet));
        assertTrue(interact(server, "PetRuleCare", pet));
        assertEquals(60, state(server, island).happiness());
        assertEquals(1L, state(server, island).petsReceived());
        // A stranger's click is consumed too, but it changes nothing.
        assertTrue(interact(server, "PetRuleCareStranger", pet), "a stranger's click is consumed");
        assertEquals(60, state(server, island).happiness());
        // Apples are refused with "sem fome" and are not counted as food eaten.
        server.run(() -> server.player("PetRuleCare").getInventory().setItemInMainHand(new ItemStack(Material.APPLE, 2)));
        assertTrue(interact(server, "PetRuleCare", pet));
        assertTrue(lastMessage(server, "PetRuleCare").contains("sem fome"), lastMessage(server, "PetRuleCare"));
        assertEquals(0L, state(server, island).foodsEaten());
    }

    @Test
    void petDamageIsRefused() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetRuleSafe", false);
        Entity pet = body(server, island);
        // The events are built and fired by hand. Only the tagged pet is protected; an ordinary
        // cat's damage goes through.
        EntityDamageEvent onPet = new EntityDamageEvent(pet, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 4.0D);
        server.run(() -> Bukkit.getPluginManager().callEvent(onPet));
        assertTrue(onPet.isCancelled());
        Entity plain = server.call(() -> pet.getWorld().spawnEntity(pet.getLocation(), EntityType.CAT));
        EntityDamageEvent onPlain = new EntityDamageEvent(plain, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 4.0D);
        server.run(() -> Bukkit.getPluginManager().callEvent(onPlain));
        assertFalse(onPlain.isCancelled());
        // The plain cat is removed so it does not stay in the world for later tests.
        server.run(plain::remove);
    }

    @Test
    void petIsRemovedWithItsIsland() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetRuleGone", false);
        Entity pet = body(server, island);
        // Deleting the island has to remove the pet body and drop the pet from storage as well.
        server.command("PetRuleGone", "/ilha deletar confirmar");
        assertTrue(server.tickUntil(() -> islandOf(server, "PetRuleGone") == null, 400), lastMessage(server, "PetRuleGone"));
        server.tick(5);
        assertFalse(pet.isValid());
        assertFalse(server.plugin().getStorageService().loadPets().containsKey(island.getId()));
    }

    @Test
    void fullResetStartsThePetOver() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetRuleReset", false);
        server.command("PetRuleReset", "/ilha pet nome Velho");
        // A custom name and experience are set first, so the reset can be seen clearing them.
        server.run(() -> pets(server).setExperienceAdmin(island, 500L));
        server.command("PetRuleReset", "/ilha resetar confirmar");
        // The reset clears every dimension of the island, a few thousand ticks.
        assertTrue(server.tickUntil(() -> state(server, island).customName().isBlank() && island.isReady(), 6000), lastMessage(server, "PetRuleReset"));
        // Experience goes back to 0 after the reset.
        assertEquals(0L, state(server, island).experience());
    }

    @Test
    void petStateSurvivesARestart() {
        TestServer first = TestServer.shared();
        Island island = island(first, "PetRuleSaved", false);
        first.command("PetRuleSaved", "/ilha pet nome Fiel");
        // Name, mob type and experience are set before the restart, to check that each one comes
        // back.
        first.run(() -> pets(first).setMobType(first.player("PetRuleSaved"), island, EntityType.WOLF));
        first.run(() -> pets(first).setExperienceAdmin(island, 300L));
        TestServer server = first.restart();
        // The island is looked up by id on the restarted server. The pet's name and experience are
        // read there before the owner joins.
        Island loaded = server.plugin().getIslandManager().getIsland(island.getId()).orElseThrow();
        assertEquals("Fiel", server.call(() -> pets(server).petName(loaded)));
        assertEquals(300L, state(server, loaded).experience());
        server.join("PetRuleSaved");
        // The body appears again only after the owner goes home, and it keeps the wolf type set
        // before the restart.
        server.command("PetRuleSaved", "/ilha home");
        assertTrue(server.tickUntil(() -> body(server, loaded) != null, 100));
        assertEquals(EntityType.WOLF, body(server, loaded).getType());
    }
}
