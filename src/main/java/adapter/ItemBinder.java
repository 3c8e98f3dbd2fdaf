package adapter;

/**
 * The type of a wallpaper page holder's binder slot (MagazineViewHolder.binder). The adapter binds
 * its pages itself, so nothing fills the slot.
 */
public interface ItemBinder {
}
