package daldalio.index;

import java.io.File;
import java.util.List;

import daldalio.objects.Publication;
import daldalio.objects.Term;

/**
 * The search index of the terms. Every finder takes the ids of the publications to search, null
 * for all.
 */
public interface IndexManager {

	public void indexTerm(Term term);

	public void deleteTerm(Term term);

	public void deleteTermsInPublication(int publicationId);

	/**
	 * Commits what was written, so that searches and other processes see it.
	 */
	public void flushCache();

	public List<Term> findAllTerms(List<Integer> publicationIds);

	/**
	 * Full-text search: terms whose full text holds every word of the phrase.
	 */
	public List<Term> findTermsByPhrase(String phrase, List<Integer> publicationIds);

	/**
	 * Terms whose headword or keywords are one of the words; a word ending in ~ finds similar ones.
	 */
	public List<Term> findTermsByHeadword(List<String> words, List<Integer> publicationIds);

	public List<String> findWordsForWordwheel(String text, int max);

	public int findTermCountInPublication(Publication publication);

	/**
	 * Adds the index in the given folder to this one.
	 */
	public void addIndex(File indexDirectory);

	public void optimize();

	public void close();
}
