package com.garletia.apiquery.adapter.internal.loader.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.apiquery.adapter.internal.loader.PropertiesRetriever;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudHubPropertiesLoaderTest {

    private final Map<String, String> properties = new HashMap<>();
    private final CloudHubPropertiesLoader loader = new CloudHubPropertiesLoader(new PropertiesRetriever() {
        @Override
        public Map<String, String> getAllProperties() {
            return properties;
        }

        @Override
        public String getProperty(String name) {
            return properties.get(name);
        }
    });

    private static String zipBase64(String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("content"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private void chunks(String prefix, String content) {
        properties.put(prefix + "CHUNKS", "3");
        int third = content.length() / 3;
        properties.put(prefix + "CHUNK_0", content.substring(0, third));
        properties.put(prefix + "CHUNK_1", content.substring(third, 2 * third));
        properties.put(prefix + "CHUNK_2", content.substring(2 * third));
    }

    @Test
    void dataGraphIsRebuiltFromPlainBase64OrZippedChunksInIndexOrder() throws Exception {
        chunks("DATAGRAPH_", "[{\"id\": 1}]");
        assertEquals("[{\"id\": 1}]", loader.rebuildDataGraph());

        chunks("DATAGRAPH_", Base64.getEncoder().encodeToString("[{\"id\": 2}]".getBytes(StandardCharsets.UTF_8)));
        properties.put("DATAGRAPH_CONTENT_ENCODING", "BASE64");
        assertEquals("[{\"id\": 2}]", loader.rebuildDataGraph());

        chunks("DATAGRAPH_", zipBase64("[{\"id\": 3}]"));
        properties.put("DATAGRAPH_CONTENT_TYPE", "application/zip");
        assertEquals("[{\"id\": 3}]", loader.rebuildDataGraph());

        properties.put("DATAGRAPH_CONTENT_ENCODING", "base64");
        assertEquals("Zip content type must be encoded",
                assertThrows(IllegalStateException.class, loader::rebuildDataGraph).getMessage());
    }

    @Test
    void chunkCountsMustBeWholeAndPresent() {
        assertEquals("DataGraph properties size not found in environment",
                assertThrows(IllegalStateException.class, loader::rebuildDataGraph).getMessage());
        properties.put("DATAGRAPH_CHUNKS", "two");
        assertEquals("Size property not found as integer in environment",
                assertThrows(IllegalStateException.class, loader::rebuildDataGraph).getMessage());
        chunks("DATAGRAPH_", "[1, 2, 3]");
        properties.remove("DATAGRAPH_CHUNK_1");
        assertEquals("DataGraph chunk not found in position: 1",
                assertThrows(IllegalStateException.class, loader::rebuildDataGraph).getMessage());
    }

    @Test
    void storesAreOptionalAndAlwaysZipped() throws Exception {
        assertEquals(Optional.empty(), loader.rebuildTrustStore());
        chunks("DATAGRAPH_KEYSTORE_", zipBase64("store bytes"));
        assertArrayEquals("store bytes".getBytes(StandardCharsets.UTF_8), loader.rebuildKeyStore().get());
    }

    @Test
    void secretsAreLookedUpByTheSourceIdWithoutHyphens() throws Exception {
        assertEquals(Map.of(), loader.retrieveSecrets("users-src"));
        properties.put("DATAGRAPH_SOURCE_CREDENTIALS", zipBase64("{\"userssrc\": {\"username\": \"ana\"}}"));
        assertEquals(Map.of("username", "ana"), loader.retrieveSecrets("users-src"));
        assertEquals(Map.of(), loader.retrieveSecrets("orders-src"));
    }

    @Test
    void systemPropertiesComeFirstAndMissingOrUnreadableValuesGiveTheDefault(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("datagraph.properties"), "AQ_TEST_KEY=file\nAQ_TEST_ONLY_FILE=12\nAQ_TEST_BAD=x\n");
        PropertiesRetriever retriever = new DelegatePropertiesRetriever(new SystemPropertiesRetriever(),
                new EnvPropertiesRetriever(), new FilePropertiesRetriever(file.toString()));
        System.setProperty("AQ_TEST_KEY", "system");
        try {
            assertEquals("system", retriever.getProperty("AQ_TEST_KEY"));
            assertEquals("system", retriever.getAllProperties().get("AQ_TEST_KEY"));
            assertEquals("system", new SystemPropertiesRetriever().getAllProperties().get("AQ_TEST_KEY"));
            assertEquals(12, retriever.getInteger("AQ_TEST_ONLY_FILE", 5));
            assertEquals(5, retriever.getInteger("AQ_TEST_BAD", 5));
            assertEquals(5, retriever.getInteger(null, 5));
            assertEquals(null, new FilePropertiesRetriever(dir.resolve("none").toString()).getProperty("AQ_TEST_KEY"));
        } finally {
            System.clearProperty("AQ_TEST_KEY");
        }
    }
}
