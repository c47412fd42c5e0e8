// Stand-in for the platform's book updater: collects stock and payable movements, and on execute() posts each of them to every book added that takes it.
package site.diteng.common.accounting.services.book;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

public class UpdateManager {
    /** A book posts the movements it understands and ignores the others. */
    public interface Book {
        void update(IHandle handle, String bookMonth, Object data) throws DataException;
    }

    private final IHandle handle;
    private String bookMonth = new Datetime().getYearMonth();
    private final List<Book> books = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public void addBook(Book book) {
        books.add(book);
    }

    public <T> T add(T data) {
        items.add(data);
        return data;
    }

    public void execute() throws DataException {
        for (Object data : items)
            for (Book book : books)
                book.update(handle, bookMonth, data);
        items.clear();
    }
}
