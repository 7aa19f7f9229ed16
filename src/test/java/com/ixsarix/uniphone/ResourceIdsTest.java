package com.ixsarix.uniphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Every symbol aapt emits must have the id the committed R.java gives it. */
public class ResourceIdsTest {

    @Test
    public void aaptSymbolsMatchCommittedR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("aapt.symbols", "target/aapt/R.txt")));
        assertTrue(lines.size() > 300);
        for (String line : lines) {
            String[] parts = line.split(" ", 4);
            Class<?> type = Class.forName("com.ixsarix.uniphone.R$" + parts[1]);
            Object committed = type.getField(parts[2]).get(null);
            if (parts[0].equals("int[]")) {
                String[] values = parts[3].replaceAll("[{} ]", "").split(",");
                int[] expected = new int[values.length];
                for (int i = 0; i < values.length; i++) {
                    expected[i] = Integer.decode(values[i]);
                }
                assertArrayEquals(line, expected, (int[]) committed);
            } else {
                assertEquals(line, (int) Integer.decode(parts[3]), committed);
            }
        }
    }
}
