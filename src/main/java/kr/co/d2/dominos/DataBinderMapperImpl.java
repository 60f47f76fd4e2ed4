package kr.co.d2.dominos;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>It is used for DataBinding mapping</p>
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Holds no entries and is never read or written by the code shown.
     */
    private static final SparseIntArray emptyLayoutIds = new SparseIntArray(0);
    

    /**
     * <p>Returns a list of the {@link DataBinderMapper} dependencies of this class. It is used to traverse all the
     * Data Binding components in the dependencies and represent them as a single unit to the user</p>
     * @return List of {@link DataBinderMapper}
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 matches the single dependency added below. Returning it lets data binding
        // also resolve the base adapters mapper through this mapper.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
