package net.ralsania.datatable.index;

import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.ralsania.datatable.view.IDataTableView;

/// Block index of a table.
///
/// An index maps block positions to table views.
public interface IDataTableIndex {
  /// Returns the number of indexed blocks.
  long getBlockCount();

  /// Returns the view for a specific block.
  ///
  /// @param aIndex block index (0-based)
  /// @return view representing the block's row data
  /// @throws IndexOutOfBoundsException if aIndex is out of bounds
  IDataTableView getBlock( long aIndex ) throws IndexOutOfBoundsException;

  /// Returns all blocks in index order.
  ///
  /// Default implementation returns a lazy stream that calls [#getBlock(long)] once per element.
  ///
  /// @return a stream of views, one per block
  default Stream<IDataTableView> getBlocks() {
    // The block count is read once, when the stream is built. Each view is fetched only as its
    // element is consumed, so getBlock exceptions surface during iteration.
    return LongStream.range( 0, getBlockCount() )
        .mapToObj( this::getBlock );
  }
}
