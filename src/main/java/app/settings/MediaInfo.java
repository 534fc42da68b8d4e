package app.settings;

import java.util.Objects;

/**
 * Plain holder of media metadata. Every field may be null, and no setter checks its input.
 */
public class MediaInfo
{
    private boolean active;
    private String title;
    private String author;
    private String summary;
    private String category;
    private String url;
    private String language;
    private String tag;
    private String description;
    private String key;

    public String getAuthor()
    {
        return author;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getUrl()
    {
        return url;
    }

    public String getTitle()
    {
        return title;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Equality covers all ten fields, including active, which has no accessor. Keep this list and
     * the one in hashCode in step when adding a field.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof MediaInfo)) return false;
        MediaInfo item = (MediaInfo) o;
        return item.active == active &&
                Objects.equals(item.title, title) &&
                Objects.equals(item.author, author) &&
                Objects.equals(item.summary, summary) &&
                Objects.equals(item.url, url) &&
                Objects.equals(item.key, key) &&
                Objects.equals(item.description, description) &&
                Objects.equals(item.category, category) &&
                Objects.equals(item.tag, tag) &&
                Objects.equals(item.language, language);
    }

    public String getDescription()
    {
        return description;
    }

    public String getCategory()
    {
        return category;
    }

    public String getTag()
    {
        return tag;
    }

    /**
     * Hashes the same fields that equals compares. Calling a setter while an instance is a HashSet
     * member or HashMap key leaves it filed under its old hash.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(active, title, author, summary, category, url, language, tag, description, key);
    }

    public String getLanguage()
    {
        return language;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }
}
