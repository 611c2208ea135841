/*
 * Stores each Term as a Lucene document keyed by an id "publicationId_artId", writing through one
 * IndexWriter and reading through a SearcherManager bound to it. writer() opens the directory,
 * writer and searcher manager together on first need, and close() drops all three so the next call
 * opens them again. Every search goes through withSearcher, which refreshes the searcher first;
 * flushCache commits to disk and refreshes. searchTerms turns stored fields back into Term
 * objects, capped at the configured maximum hits, and the finders limit hits to a pubId set unless
 * the id list is null.
 */
package daldalio.index;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import daldalio.Debug;
import daldalio.configuration.ConfigFactory;
import daldalio.objects.Publication;
import daldalio.objects.Term;

/**
 * The Lucene index in one folder. It is opened on first use, so that the folder can be emptied
 * before that, and closed by close().
 */
public class LuceneIndexManager implements IndexManager {

	private final File indexDirectory;
	private final StandardAnalyzer analyzer = new StandardAnalyzer();
	/**
	 * This field and the two after it are null until writer() runs, and null again after close().
	 */
	private Directory directory;
	private IndexWriter writer;
	private SearcherManager searcherManager;

	public LuceneIndexManager(File indexDirectory) {
		this.indexDirectory = indexDirectory;
	}

	/**
	 * Callers that use searcherManager must call this first, because only this method creates it.
	 */
	private IndexWriter writer() throws IOException {
		if (writer == null) {
			Debug.debug(this, "Opening index in " + indexDirectory);
			directory = FSDirectory.open(indexDirectory.toPath());
			writer = new IndexWriter(directory, new IndexWriterConfig(analyzer));
			searcherManager = new SearcherManager(writer, null);
		}
		return writer;
	}

	/**
	 * Publication 3 and article 42 give the id "3_42". updateDocument and deleteDocuments match on
	 * it exactly.
	 */
	private static org.apache.lucene.index.Term idOf(int publicationId, int artId) {
		return new org.apache.lucene.index.Term("id", publicationId + "_" + artId);
	}

	private static void addStored(Document doc, String field, String value) {
		if (value != null) {
			doc.add(new StoredField(field, value));
		}
	}

	@Override
	public synchronized void indexTerm(Term term) {
		Document doc = new Document();
		// StringField is indexed as one untokenized value, so the id and pubId match only as whole
		// strings.
		doc.add(new StringField("id", term.getPublicationId() + "_" + term.getArtId(), Store.YES));
		doc.add(new StringField("pubId", Integer.toString(term.getPublicationId()), Store.YES));
		doc.add(new StoredField("artId", term.getArtId()));
		addStored(doc, "headword", term.getHeadword());
		// Stored normalized, so headword queries must pass their input through
		// Term.normalizeString too, or they will not match.
		doc.add(new StringField("headwordSearch", Term.normalizeString(term.getHeadwordSearch()), Store.YES));
		if (term.getKeywords() != null) {
			doc.add(new StringField("keywords", Term.normalizeString(term.getKeywords()), Store.YES));
		}
		// A null full text is indexed as an empty string, so the field is present on every
		// document this method writes.
		doc.add(new TextField("fulltext", term.getFullText() == null ? "" : term.getFullText(), Store.YES));
		addStored(doc, "html", term.getHtml());
		addStored(doc, "shortForm", term.getShortForm());
		addStored(doc, "wordClass", term.getWordClass());
		addStored(doc, "pronunciation", term.getPronunciation());
		addStored(doc, "reference", term.getReference());
		if (term.getUpdated() != null) {
			// Stored as epoch milliseconds; searchTerms turns it back into a Date.
			doc.add(new StoredField("updated", term.getUpdated().getTime()));
		}
		try {
			// updateDocument deletes any document with the same id before adding this one, so
			// indexing a term again replaces it rather than duplicating it.
			writer().updateDocument(idOf(term.getPublicationId(), term.getArtId()), doc);
		} catch (IOException ex) {
			Debug.error(this, "Could not index term " + term.getHeadword() + ": " + ex.getMessage());
		}
	}

	@Override
	public synchronized void deleteTerm(Term term) {
		try {
			writer().deleteDocuments(idOf(term.getPublicationId(), term.getArtId()));
		} catch (IOException ex) {
			Debug.error(this, "Could not delete term: " + ex.getMessage());
		}
	}

	@Override
	public synchronized void deleteTermsInPublication(int publicationId) {
		try {
			// Removes every document whose pubId equals the id, in a single delete call.
			writer().deleteDocuments(new org.apache.lucene.index.Term("pubId", Integer.toString(publicationId)));
		} catch (IOException ex) {
			Debug.error(this, "Could not delete terms: " + ex.getMessage());
		}
	}

	@Override
	public synchronized void flushCache() {
		try {
			writer().commit();
			// Blocks until the refresh is done, so a search after flushCache sees the commit.
			searcherManager.maybeRefreshBlocking();
		} catch (IOException ex) {
			Debug.error(this, "Could not commit index: " + ex.getMessage());
		}
	}

	/**
	 * For ids [1, 2] this builds MUST(query) plus FILTER(pubId:1 OR pubId:2), so a hit must be in
	 * at least one listed publication and the filter leaves the score alone. An empty list yields
	 * a clause-free filter, which in Lucene matches nothing.
	 */
	private Query inPublications(Query query, List<Integer> publicationIds) {
		if (publicationIds == null) {
			return query;
		}
		BooleanQuery.Builder pubs = new BooleanQuery.Builder();
		for (Integer id : publicationIds) {
			pubs.add(new TermQuery(new org.apache.lucene.index.Term("pubId", id.toString())), Occur.SHOULD);
		}
		return new BooleanQuery.Builder().add(query, Occur.MUST).add(pubs.build(), Occur.FILTER).build();
	}

	private interface SearcherAction<T> {
		T run(IndexSearcher searcher) throws IOException;
	}

	/**
	 * Runs the action on a searcher that sees everything committed; on failure it logs and gives
	 * the fallback.
	 */
	private synchronized <T> T withSearcher(SearcherAction<T> action, T fallback) {
		try {
			// Called only for its side effect: it makes sure the searcher manager exists.
			writer();
			// Picks up changes made through the writer since the last refresh, so searches see
			// recent writes.
			searcherManager.maybeRefresh();
			IndexSearcher searcher = searcherManager.acquire();
			try {
				return action.run(searcher);
			} finally {
				// Released in finally, so the searcher goes back to the manager even when the
				// action throws.
				searcherManager.release(searcher);
			}
		} catch (IOException ex) {
			Debug.error(this, "Search failed: " + ex.getMessage());
			return fallback;
		}
	}

	private List<Document> search(Query query, int max) {
		return withSearcher(searcher -> {
			List<Document> docs = new ArrayList<Document>();
			// Takes the top max hits by score and loads their stored fields.
			for (ScoreDoc hit : searcher.search(query, max).scoreDocs) {
				docs.add(searcher.storedFields().document(hit.doc));
			}
			return docs;
		}, new ArrayList<Document>());
	}

	private List<Term> searchTerms(Query query, List<Integer> publicationIds) {
		List<Term> terms = new ArrayList<Term>();
		for (Document doc : search(inPublications(query, publicationIds), ConfigFactory.getConfigManager().getMaxSearchHits())) {
			// updated is optional, because indexTerm stores it only when the term has a date.
			Number updated = doc.getField("updated") == null ? null : doc.getField("updated").numericValue();
			// Fields that a document lacks come back as null from doc.get.
			Term term = new Term(doc.getField("artId").numericValue().intValue(), Integer.parseInt(doc.get("pubId")),
					doc.get("headword"), doc.get("headwordSearch"), doc.get("wordClass"), doc.get("pronunciation"),
					doc.get("html"), doc.get("fulltext"), doc.get("reference"), updated == null ? null : new Date(updated.longValue()));
			term.setKeywords(doc.get("keywords"));
			term.setShortForm(doc.get("shortForm"));
			terms.add(term);
		}
		return terms;
	}

	@Override
	public List<Term> findAllTerms(List<Integer> publicationIds) {
		return searchTerms(new MatchAllDocsQuery(), publicationIds);
	}

	@Override
	public List<Term> findTermsByPhrase(String phrase, List<Integer> publicationIds) {
		try {
			QueryParser parser = new QueryParser("fulltext", analyzer);
			// AND makes every word of the phrase required. escape turns characters such as + or (
			// into literal text rather than query syntax.
			parser.setDefaultOperator(QueryParser.Operator.AND);
			return searchTerms(parser.parse(QueryParser.escape(phrase)), publicationIds);
		} catch (Exception ex) {
			Debug.debug(this, "No full-text query for " + phrase + ": " + ex.getMessage());
			return new ArrayList<Term>();
		}
	}

	@Override
	public List<Term> findTermsByHeadword(List<String> words, List<Integer> publicationIds) {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		// Each word adds two SHOULD clauses, one on headwordSearch and one on keywords, so a match
		// in either field counts. An empty words list builds a clause-free query that matches
		// nothing.
		for (String word : words) {
			String normalized = Term.normalizeString(word);
			for (String field : new String[] { "headwordSearch", "keywords" }) {
				// "hus~" becomes a FuzzyQuery on "hus", which uses Lucene's default edit distance.
				if (normalized.endsWith("~")) {
					query.add(new FuzzyQuery(new org.apache.lucene.index.Term(field, normalized.substring(0, normalized.length() - 1))), Occur.SHOULD);
				} else {
					// Matches the whole normalized stored value, so "Du Kan" finds a headword
					// stored as "du kan" but not one that merely contains it.
					query.add(new TermQuery(new org.apache.lucene.index.Term(field, normalized)), Occur.SHOULD);
				}
			}
		}
		return searchTerms(query.build(), publicationIds);
	}

	@Override
	public List<String> findWordsForWordwheel(String text, int max) {
		Set<String> words = new LinkedHashSet<String>();
		// Blank input returns an empty list before the index is touched.
		if (text == null || text.trim().isEmpty()) {
			return new ArrayList<String>();
		}
		// Fetches ten times max documents, because several documents can share a headword. With
		// max 10 it reads up to 100 hits and keeps the first 10 distinct headwords.
		for (Document doc : search(new PrefixQuery(new org.apache.lucene.index.Term("headwordSearch", Term.normalizeString(text))), 10 * max)) {
			if (words.size() < max) {
				words.add(doc.get("headword"));
			}
		}
		return new ArrayList<String>(words);
	}

	@Override
	public int findTermCountInPublication(Publication publication) {
		// Counts matches without loading documents, and gives 0 when the search fails.
		return withSearcher(searcher -> searcher.count(new TermQuery(new org.apache.lucene.index.Term("pubId", publication.getId().toString()))), 0);
	}

	@Override
	public synchronized void addIndex(File indexDirectory) {
		// try-with-resources closes the other directory after its segments are added.
		try (Directory other = FSDirectory.open(indexDirectory.toPath())) {
			writer().addIndexes(other);
			// Commits and refreshes so the added documents are searchable at once.
			flushCache();
		} catch (IOException ex) {
			Debug.error(this, "Could not add index " + indexDirectory + ": " + ex.getMessage());
		}
	}

	@Override
	public synchronized void optimize() {
		try {
			// Merges all segments into one, then commits and refreshes.
			writer().forceMerge(1);
			flushCache();
		} catch (IOException ex) {
			Debug.error(this, "Could not optimize index: " + ex.getMessage());
		}
	}

	@Override
	public synchronized void close() {
		// Nothing was opened, so there is nothing to close.
		if (writer == null) {
			return;
		}
		try {
			// The searcher manager is closed before the writer it reads from. The commit comes
			// before close so pending writes are saved.
			searcherManager.close();
			writer.commit();
			writer.close();
			directory.close();
		} catch (IOException ex) {
			Debug.error(this, "Could not close index: " + ex.getMessage());
		}
		// The fields are cleared even when closing failed, so the next use opens the index afresh
		// through writer().
		writer = null;
		searcherManager = null;
		directory = null;
	}
}
