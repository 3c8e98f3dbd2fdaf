package welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.transsion.magazineservice.hios.R;

import callback.WelcomeCallback;

/**
 * The page shown over the wallpapers on the first visit: what the magazine is, and a button
 * through which the user agrees and goes on. The host removes the page when told it is done.
 * A page that the system re-creates has no callback until the host sets one again.
 */
public class WelcomeFragment extends Fragment {
    private WelcomeCallback callback;
    private boolean answered;

    public WelcomeFragment() {
    }

    public void setCallback(WelcomeCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        view.findViewById(R.id.welcome_agree).setOnClickListener(this::onAgreeClick);
        return view;
    }

    private void onAgreeClick(View button) {
        // one answer per page, however often the button is tapped
        if (callback != null && !answered) {
            answered = true;
            button.setEnabled(false);
            callback.onWelcomeDone();
        }
    }
}
