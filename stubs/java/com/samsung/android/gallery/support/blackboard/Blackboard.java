// Stands in for Samsung Gallery's Blackboard, the state board its data sets are handed; nothing
// here reads it.
package com.samsung.android.gallery.support.blackboard;

public class Blackboard {
}
