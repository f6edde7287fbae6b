/*
 * Checks how Playlist moves its current index with next and previous under each repeat and shuffle
 * setting, on a three-item list whose first array gives each item's uri. One playlist is changed
 * step by step, so each block depends on the modes and the index that the block before it left.
 */
package com.welronor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PlaylistTest {

    @Test
    public void repeatAndShuffleChooseTheNextAndPreviousItem() {
        Playlist playlist = new Playlist.PlaylistExpander("Audio93753/playlist_7", null)
                .expand(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;

        // In order; with repeat OFF the ends stop it
        assertTrue(playlist.next(manual));
        // From the freshly built playlist, next lands on index 0; with repeat off, previous from
        // index 0 has nowhere to go and returns false.
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        // At the last index, next returns false and leaves the index at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(manual));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        // Repeating, it wraps both ways
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: next from 2 gives 0, and previous from 0 gives 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(manual));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffled, next follows a drawn order: it visits every item once before coming round
        // again, and previous goes back
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> firsts = new HashSet<>();
        // Each reshuffle followed by next from -1 yields the first item of the new order; over 30
        // draws of three items, more than one distinct first item is all but certain.
        for (int i = 0; i < 30; i++) {
            playlist.shuffle();
            playlist.setCurrentIndex(-1);
            playlist.next(manual);
            firsts.add(playlist.getCurrentIndex());
        }
        assertTrue(firsts.size() > 1);
        playlist.setCurrentIndex(-1);
        Set<Integer> visited = new HashSet<>();
        int[] order = new int[3];
        for (int i = 0; i < 3; i++) {
            playlist.next(manual);
            order[i] = playlist.getCurrentIndex();
            visited.add(order[i]);
        }
        assertEquals(3, visited.size());
        // Previous walks back along the drawn order, from order[2] to order[1], not down by index.
        playlist.previous();
        assertEquals(order[1], playlist.getCurrentIndex());
        // Repeat is still ALL_TRACKS, so next from the last drawn item wraps round to the first
        // drawn item.
        playlist.setCurrentIndex(order[2]);
        playlist.next(manual);
        assertEquals(order[0], playlist.getCurrentIndex());
        // Shuffling leaves the stored order of the items alone.
        assertEquals("b.mp3", playlist.getItem(1).uri);
    }
}
