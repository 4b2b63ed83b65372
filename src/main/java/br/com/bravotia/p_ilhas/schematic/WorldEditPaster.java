package br.com.bravotia.p_ilhas.schematic;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.EditSessionBuilder;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bukkit.Location;

/**
 * The only class that touches WorldEdit. SchematicService creates it only when WorldEdit or
 * FastAsyncWorldEdit is enabled, so the WorldEdit classes are never loaded without them.
 */
public class WorldEditPaster {

    /**
     * Pastes with no block limit (the FastAsyncWorldEdit path, run off the main thread).
     */
    public void paste(File schematic, Location to) throws IOException, WorldEditException {
        paste(schematic, to, -1);
    }

    /**
     * Places the clipboard at the target block. Air in the schematic is skipped, so a repair paste
     * over existing terrain keeps what was built around it. More than maxBlocks changed blocks
     * fails with MaxChangedBlocksException; a negative cap means none.
     */
    public void paste(File schematic, Location to, long maxBlocks) throws IOException, WorldEditException {
        ClipboardFormat format = ClipboardFormats.findByFile(schematic);
        if (format == null) throw new IOException("Formato de schematic nao reconhecido: " + schematic.getName());
        Clipboard clipboard;
        try (InputStream input = new FileInputStream(schematic);
             ClipboardReader reader = format.getReader(input)) {
            clipboard = reader.read();
        }
        EditSessionBuilder builder = WorldEdit.getInstance().newEditSessionBuilder().world(BukkitAdapter.adapt(to.getWorld()));
        if (maxBlocks >= 0) builder.maxBlocks((int) Math.min(Integer.MAX_VALUE, maxBlocks));
        try (ClipboardHolder holder = new ClipboardHolder(clipboard);
             EditSession session = builder.build()) {
            Operations.complete(holder.createPaste(session)
                    .to(BlockVector3.at(to.getBlockX(), to.getBlockY(), to.getBlockZ()))
                    .ignoreAirBlocks(true)
                    .build());
        }
    }
}
