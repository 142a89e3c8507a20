package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat base of the app's list screen.
 */
public class BaseActivity extends AppCompatActivity {
}
