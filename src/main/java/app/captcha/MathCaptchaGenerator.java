/*
 * Builds a one-digit arithmetic captcha in the constructor. It picks two digits from 1 to 9 and an
 * operator, and stores the result as the answer string. It then draws digit, operator, digit and
 * '=' in black on a white bitmap of the given size. ChallengeType decides whether multiply may be
 * chosen.
 */
package app.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Random;

public class MathCaptchaGenerator extends CaptchaBase {
    public ChallengeType challengeType;
    
    public MathCaptchaGenerator(int width, int height, ChallengeType challengeType) {
        this.height = height;
        // Widths outside 1..9999 fall back to 300, while height is used as given.
        if ((width > 0) && (width < 10000)) {
            this.width = width;
        } else {
            this.width = 300;
        }
        this.challengeType = challengeType;
        new ArrayList();
        Shader shaderBlue = new LinearGradient(0.0F, 0.0F, this.width / 2, this.height / 2, Color.WHITE, Color.WHITE, Shader.TileMode.MIRROR);
        Paint paintBlue = new Paint();
        paintBlue.setDither(true);
        paintBlue.setShader(shaderBlue);
        this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.bitmap);
        canvas.drawRect(0.0F, 0.0F, this.width, this.height, paintBlue);
        Shader shader1 = new LinearGradient(0.0F, 0.0F, this.width / 2, this.height / 2, Color.BLACK, Color.BLACK, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setShader(shader1);
        // Text size scales with the aspect ratio but stays under the height: 300x100 gives
        // min(3*20, 99) = 60.
        int textSize = Math.min(Math.max(1, this.width / this.height) * 20, this.height - 1);
        paint.setTextSize(textSize);
        
        Random random = new Random(System.currentTimeMillis());
        int op1 = random.nextInt(9) + 1;
        int op2 = random.nextInt(9) + 1;
        // 0 is plus, 1 is minus and 2 is multiply; PLUS_MINUS draws only from 0 and 1.
        int ope = random.nextInt(this.challengeType == ChallengeType.PLUS_MINUS_MULTIPLY ? 3 : 2);
        // op1 becomes the larger operand, tmp the smaller one
        int tmp;
        if (op1 < op2) {
            tmp = op1;
            op1 = op2;
        } else {
            tmp = op2;
        }
        switch (ope) {
            case 0:
                this.answer = "" + (op1 + tmp);
                log("challenge: " + op1 + "+" + tmp + "=" + this.answer);
                break;
            case 1:
                // op1 is never smaller than tmp, so the difference is never negative: 7 and 3 give
                // "4".
                this.answer = "" + (op1 - tmp);
                log("challenge: " + op1 + "-" + tmp + "=" + this.answer);
                break;
            case 2:
                this.answer = "" + op1 * tmp;
                log("challenge: " + op1 + "*" + tmp + "=" + this.answer);
        }
        // Both operands are single digits, so the first character of each string is the whole
        // number. Multiply is drawn as 'x' but logged as '*'.
        char[] chars = new char[4];
        chars[0] = String.valueOf(op1).toCharArray()[0];
        switch (ope) {
            case 0:
                chars[1] = '+';
                break;
            case 1:
                chars[1] = '-';
                break;
            case 2:
                chars[1] = 'x';
        }
        chars[2] = String.valueOf(tmp).toCharArray()[0];
        chars[3] = '=';
        
        // The horizontal jitter bound is width/8, so a width of 300 allows 0..36.
        int placement = random.nextInt(this.width / 2 / chars.length);
        placement = Math.abs(placement);
        
        // textSize stays below the height, so nextInt gets a positive bound.
        int timePaint = random.nextInt(this.height - textSize);
        timePaint = Math.abs(timePaint);
        for (int i = 0; i < chars.length; i++) {
            // charX accumulates from the previous glyph, so with placement 10 the glyphs land at x
            // = 40, 80, 120, 160. Every glyph shares one baseline.
            this.charX += 30 + placement % 65;
            this.charY = (50 + timePaint % 50);
            canvas.drawText(chars, i, 1, this.charX, this.charY, paint);
            paint.setTextSkewX(0.0F);
        }
    }
    
    public static enum ChallengeType {
        PLUS_MINUS,
        PLUS_MINUS_MULTIPLY;
        
        private ChallengeType() {}
    }
}
