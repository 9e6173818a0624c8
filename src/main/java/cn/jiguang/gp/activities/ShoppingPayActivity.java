package cn.jiguang.gp.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cn.jiguang.gp.R;

/** Shows the pay code (a QR code of extra codeurl) that the user scans to pay the order. */
public class ShoppingPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText(R.string.vpn_pay_code_title);
        ImageView code = new ImageView(this);
        int width = (int) getResources().getDimension(R.dimen.wechat_scan_qrcode_width);
        int height = (int) getResources().getDimension(R.dimen.wechat_scan_qrcode_heigh);
        try {
            code.setImageBitmap(qrCode(getIntent().getStringExtra("codeurl"), width, height));
        } catch (WriterException | IllegalArgumentException e) {
            title.setText(R.string.vpn_failed);
        }
        layout.addView(title);
        layout.addView(code, new LinearLayout.LayoutParams(width, height));
        setContentView(layout);
    }

    static Bitmap qrCode(String text, int width, int height) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
