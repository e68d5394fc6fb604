/*
 * Supplies the game screen's view by inflating fragment_game. It keeps no state and takes no
 * arguments, so newInstance is plain construction.
 */
package ph.edu.up.itdc.y4it_2014;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The game screen's content, shown by GameActivity in game_container.
 */
public class GameFragment extends Fragment {

    /**
     * Implemented by the activities that host this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public static GameFragment newInstance() {
        return new GameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_game, container, false);
    }
}
