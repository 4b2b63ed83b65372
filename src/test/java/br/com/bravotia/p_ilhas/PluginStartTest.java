package br.com.bravotia.p_ilhas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PluginStartTest {

    @Test
    void enablesWithEveryModule() {
        TestServer server = TestServer.shared();
        assertTrue(server.call(() -> server.plugin().isEnabled()));
        String version = server.plugin().getDescription().getVersion();
        List<String> output = server.output();
        assertTrue(output.stream().anyMatch(line -> line.contains("P_ILHAS v" + version + " - INICIALIZACAO CONCLUIDA")), String.join("\n", output));
        assertTrue(output.stream().anyMatch(line -> line.contains("[OK] Modulos: ") && line.contains(" carregados com sucesso")),
                String.join("\n", output));
    }

    @Test
    void stopDisablesAndRestartEnablesOnTheSameFolder() {
        TestServer first = TestServer.shared();
        P_Ilhas before = first.plugin();
        TestServer second = first.restart();
        assertFalse(before.isEnabled());
        assertNotSame(before, second.plugin());
        assertTrue(second.call(() -> second.plugin().isEnabled()));
        assertTrue(second.folder().equals(first.folder()));
    }
}
