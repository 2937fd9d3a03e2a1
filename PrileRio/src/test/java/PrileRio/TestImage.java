/*
 * Fills a TYPE_INT_RGB image with one colour pixel by pixel, writes it in the format named by the
 * file extension, and returns the path.
 */
package PrileRio;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

// テスト用 : 単色の画像ファイルを作る (形式はファイル名の拡張子 png, bmp など)
public class TestImage {

    public static Path write(Path file, int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
        }
        String name = file.getFileName().toString();
        // The text after the last dot is used as the ImageIO format name; ImageIO.write returns
        // false when no writer handles that format, and this becomes an IOException.
        if (!ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), file.toFile())) {
            throw new IOException("no writer for " + name);
        }
        return file;
    }
}
