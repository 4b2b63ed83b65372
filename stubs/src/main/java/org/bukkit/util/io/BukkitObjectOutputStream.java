// Stand-in for the Paper API: an object stream that writes item stacks (with their meta) for later reading.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {

    /** Item stacks, metas and keys are Serializable in the stand-in, so plain Java serialization writes them whole. */
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
