/*
 * Turns a single item stack into a Base64 string and back using Bukkit's object streams, so a
 * market item can be stored as text. Both directions pin the amount to 1, so the stored form
 * describes one unit and quantities are kept elsewhere.
 */
package br.com.bravotia.p_ilhas.market;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class MarketItemCodec {

    private MarketItemCodec() {
    }

    /**
     * Rejects null and air outright; any stream failure surfaces as IllegalStateException with the
     * cause attached.
     */
    public static String encode(ItemStack original) {
        if (original == null || original.getType().isAir()) {
            throw new IllegalArgumentException("Item invalido para serializacao");
        }

        // Cloning first lets the amount be set to 1 without touching the caller's stack.
        ItemStack item = original.clone();
        item.setAmount(1);
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
            output.writeObject(item);
            output.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (Exception exception) {
            throw new IllegalStateException("Nao foi possivel serializar o item do mercado", exception);
        }
    }

    /**
     * Never throws: blank input, invalid Base64, a non-item object, AIR or any read error all
     * yield null.
     */
    public static ItemStack decode(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return null;
        }

        try (ByteArrayInputStream bytes = new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
             BukkitObjectInputStream input = new BukkitObjectInputStream(bytes)) {
            Object value = input.readObject();
            if (!(value instanceof ItemStack item) || item.getType() == Material.AIR) {
                return null;
            }
            item.setAmount(1);
            return item;
        } catch (Exception exception) {
            return null;
        }
    }
}
