package ru.ixsatia.uavconfdetpojo.ui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

/**
 * README example: builds 15 minutes of 5.8 GHz scan results (one scan every 10 s, 5650..5950 MHz
 * in 10 MHz steps) with a Wi-Fi channel and an FPV video channel that comes and goes, draws them
 * with ScanResultImageGenetator and writes the PNG to the file given as the argument.
 */
public class ScanImageExample {

    static final int WIDTH = 800;
    static final int HEIGHT = 480;

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "target/scan-result.png");
        file.getAbsoluteFile().getParentFile().mkdirs();
        BufferedImage image = ScanResultImageGenetator.create(sampleData(), WIDTH, HEIGHT);
        ImageIO.write(image, "png", file);
        System.out.println("Wrote " + image.getWidth() + "x" + image.getHeight() + " scan image to " + file);
    }

    /** Noise at -100..-94 dBm, Wi-Fi at 5740..5760 MHz all along, FPV at 5800 MHz from minute 3 to 10. */
    static ScanResultMatrixData sampleData() {
        ScanResultMatrixData data = new ScanResultMatrixData(-105, -30);
        Random random = new Random(1);
        long epoch = 1_700_000_000L;
        for (int scan = 0; scan < 90; scan++) {
            List<FreqScanResult> freqs = new ArrayList<>();
            for (int f = 5650; f <= 5950; f += 10) {
                float noise = -100 + random.nextInt(7);
                if (f >= 5740 && f <= 5760) {
                    freqs.add(new FreqScanResult(f, -72 + random.nextInt(5), true, SigType.WIFI));
                } else if (f == 5800 && scan >= 18 && scan < 60) {
                    freqs.add(new FreqScanResult(f, -50 + random.nextInt(5), true, SigType.FPV));
                } else {
                    freqs.add(new FreqScanResult(f, noise, true, SigType.NONE));
                }
            }
            data.addScan(new ScanResultMsg(freqs, false, null, epoch + scan * 10L));
        }
        return data;
    }
}
