/*
 * Command-line entry that starts the Spring context from applicationContext.xml, fetches the
 * SearchIndexer bean and prints what doFeedJsonIndex returns for one item id and its JSON.
 */
import com.dalbevik.xxtt.index.core.SearchIndexer;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Indexes one feed document from JSON: FeedIndexExample <itemId> '<json>'. */
public class FeedIndexExample {
    public static void main(String[] args) throws Exception {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
            SearchIndexer indexer = context.getBean(SearchIndexer.class);
            // args[0] must parse as a long or Long.valueOf throws, and two arguments are required.
            System.out.println(indexer.doFeedJsonIndex(Long.valueOf(args[0]), args[1]));
        }
    }
}
