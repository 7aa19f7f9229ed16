package com.ixsarix.uniphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Every symbol aapt emits must have the id the committed R.java gives it. */
public class ResourceIdsTest {

    @Test
    public void aaptSymbolsMatchCommittedR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("aapt.symbols", "target/aapt/R.txt")));
        assertTrue(lines.size() > 300);
        for (String line : lines) {
            String[] parts = line.split(" ", 4);
            Class<?> type;
            try {
                type = Class.forName("com.ixsarix.uniphone.R$" + parts[1]);
            } catch (ClassNotFoundException e) {
                // A type R.java lacks (raw: ringtones reached by name) must not take one of its type ids.
                assertFalse(line, committedTypeIds().contains(Integer.decode(parts[3]) >>> 16));
                continue;
            }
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

    private static Set<Integer> committedTypeIds() throws IllegalAccessException {
        Set<Integer> typeIds = new HashSet<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                if (field.getType() == int.class) {
                    typeIds.add(field.getInt(null) >>> 16);
                }
            }
        }
        return typeIds;
    }
}
