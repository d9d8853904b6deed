/*
 * Shows a camera scanner restricted to QR codes that decodes a single code, pauses itself, and
 * passes the text to the registered listener. The prompt is read when the view is built, so
 * setPrompt must come before that. The listener is read only when a code is decoded. onPause and
 * onResume keep the camera in step with the fragment's lifecycle.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.List;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetector.R;

public class QrFragment extends Fragment {
    private static final String TAG = "UAV24";

    String prompt = "";
    Consumer<String> barCodeListener = null;
    DecoratedBarcodeView qrScanner;

    public QrFragment() {
        super(R.layout.fragment_qr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qr, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "ON PAUSE");
        qrScanner.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "ON RESUME");
        qrScanner.resume();
    }

    private void initViews(View v) {
        qrScanner = v.findViewById(R.id.qrScanner);
        qrScanner.setStatusText(prompt);
        qrScanner.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(List.of(BarcodeFormat.QR_CODE)));
        qrScanner.decodeSingle(res -> {
            qrScanner.pause();
            // Copied to a local so a listener cleared concurrently can't be nulled between the
            // check and the call.
            Consumer<String> listener = barCodeListener;
            if (listener != null)
                listener.accept(res.getText());
        });
        qrScanner.resume();
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setBarCodeListener(Consumer<String> barCodeListener) {
        this.barCodeListener = barCodeListener;
    }
}
