// Stand-in for the Paper API: the data of a leaves block (placed by a player or not).
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Leaves extends BlockData {

    private static final long serialVersionUID = 1L;

    private boolean persistent;

    public Leaves(Material material) {
        super(material);
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    protected String properties() {
        return "[persistent=" + persistent + "]";
    }
}
