import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/*
 * Build step: writes the game's resource files from the plain descriptions in src/main/packs.
 * A description's first line names its output, "pack /name.pak" or "raw /name"; every other
 * line, but blanks and # comments, is one entry (a line ending in \ goes on in the next),
 * optionally repeated as "N* entry":
 *   image W H RRGGBB   a PNG rectangle of one colour (missing art is a blank placeholder)
 *   text words         UTF-8 text, with \n for a line break
 *   bytes 1 -2 s:300   bytes, and big-endian shorts written as s:value
 *   shorts 1 2 3       a short array as GameUtils.toShortArray reads it: count, then the values
 * A pack is what GameUtils.loadResources reads: a short entry count N, then per entry a short
 * length and its bytes, each stored plus 2N + 1. A raw file is its entries one after another.
 */
public class PackBuilder {

    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        for (File description : new File(args[0]).listFiles()) {
            List<String> lines = Files.readAllLines(description.toPath(), StandardCharsets.UTF_8);
            String[] target = lines.get(0).trim().split(" ");
            List<byte[]> entries = new ArrayList<>();
            String line = "";
            for (String text : lines.subList(1, lines.size())) {
                line += text.trim();
                if (line.endsWith("\\")) {
                    line = line.substring(0, line.length() - 1) + " ";
                    continue;
                }
                if (line.isEmpty() || line.startsWith("#")) {
                    line = "";
                    continue;
                }
                int times = 1;
                if (line.matches("\\d+\\* .*")) {
                    times = Integer.parseInt(line.substring(0, line.indexOf('*')));
                    line = line.substring(line.indexOf(' ') + 1);
                }
                byte[] entry = entry(line);
                for (int i = 0; i < times; i++) {
                    entries.add(entry);
                }
                line = "";
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            boolean pack = target[0].equals("pack");
            if (pack) {
                data.writeShort(entries.size());
            }
            for (byte[] entry : entries) {
                if (pack) {
                    data.writeShort(entry.length);
                    for (byte b : entry) {
                        data.writeByte(b + (entries.size() << 1) + 1);
                    }
                } else {
                    data.write(entry);
                }
            }
            File file = new File(out, target[1]);
            file.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(bytes.toByteArray());
            }
        }
    }

    private static byte[] entry(String line) throws Exception {
        String kind = line.split(" ")[0];
        String rest = line.substring(kind.length()).trim();
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        switch (kind) {
            case "image":
                BufferedImage image = new BufferedImage(Integer.parseInt(words[0]), Integer.parseInt(words[1]), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, Integer.parseInt(words[2], 16));
                    }
                }
                ImageIO.write(image, "png", bytes);
                break;
            case "text":
                data.write(rest.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                break;
            case "bytes":
                for (String word : words) {
                    if (word.startsWith("s:")) {
                        data.writeShort(Integer.parseInt(word.substring(2)));
                    } else {
                        data.writeByte(Integer.parseInt(word));
                    }
                }
                break;
            case "shorts":
                data.writeShort(words.length);
                for (String word : words) {
                    data.writeShort(Integer.parseInt(word));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown entry: " + line);
        }
        return bytes.toByteArray();
    }
}
