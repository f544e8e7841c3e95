/*
 * Checks that host start creates the knowledge base data source only when the semantic search
 * toggle is on. With the toggle on, the REST client reports the AI skill accessible. With it off,
 * and the knowledge base directory deleted first, the skill is reported inaccessible and the
 * directory is not recreated.
 */
package com.torneno.semanticsearch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.example.ExampleHost;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends HostTestSupport {
    @Test
    void startCreatesTheDataSourceWhenEnabled() {
        ExampleHost host = start(DATA);

        assertTrue(bean(host, RecordsSemanticSearchRestClient.class).isAiSkillAccessible());
    }

    @Test
    void startCreatesNoDataSourceWhenDisabled() throws Exception {
        set(TOGGLE, "false");
        Files.delete(knowledgeBase);

        ExampleHost host = start(DATA);

        assertFalse(bean(host, RecordsSemanticSearchRestClient.class).isAiSkillAccessible());
        assertFalse(Files.exists(knowledgeBase));
    }
}
