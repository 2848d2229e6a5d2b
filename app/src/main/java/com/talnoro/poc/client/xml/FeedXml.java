/*
 * Converts client model objects to and from XML text. The public parse methods hand the string to
 * XmlParser.parse and pass the resulting KXmlParser down a tree of private readers that share one
 * cursor. Each reader is entered on its element's start tag, walks the children mostly by position
 * with nextTag and nextText, and returns on that element's end tag, so the caller's next nextTag
 * reaches the following sibling. The public ToXml methods build the output by concatenating
 * StringBuffers from small tag helpers, which escape every text and attribute value. Each
 * serializer writes elements in the same order its reader consumes them, and that shared order is
 * what makes round trips work.
 */
package com.talnoro.poc.client.xml;

import com.talnoro.poc.client.account.Account;
import com.talnoro.poc.client.account.AccountList;
import com.talnoro.poc.client.account.AccountRecord;
import com.talnoro.poc.client.interaction.UserAction;
import com.talnoro.poc.client.interaction.UserActionList;
import com.talnoro.poc.client.interaction.UserCommand;
import com.talnoro.poc.client.interaction.InMediaCommandDescriptors;
import com.talnoro.poc.client.interaction.CommandList;
import com.talnoro.poc.client.interaction.InMediaCommandDescriptor;
import com.talnoro.poc.client.interaction.InteractionData;
import com.talnoro.poc.client.interaction.Parameter;
import com.talnoro.poc.client.interaction.SegmentDescriptor;
import com.talnoro.poc.client.interaction.SegmentsDescriptor;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.BinItem;
import com.talnoro.poc.client.media_directory.Directory;
import com.talnoro.poc.client.media_directory.Playlist;
import com.talnoro.poc.client.media_directory.MediaItem;
import com.talnoro.poc.client.storage.StorageRecord;
import com.talnoro.poc.client.util.GeneralUtils;
import com.talnoro.poc.client.util.memory.MemoryUtil;
import com.talnoro.poc.client.util.xml.XmlParser;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FeedXml
{
    /**
     * The XML declaration that interactionsToXml and accountToXml prepend when asked to. Within
     * this class the buffer is only appended from and never changed, so one static instance serves
     * every call.
     */
    private static final StringBuffer xmlHeader = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

    /**
     * Parses a sync status document whose root is a single mbr element carrying six attributes,
     * the form that syncStatusToXml writes.
     */
    public static StorageRecord parseSyncStatus(String xml) throws IOException, XmlPullParserException
    {
        return readSyncStatus(XmlParser.parse(xml));
    }

    /**
     * Parses a cat tree as written by categoryToXml. Unlike parseSyncStatus and parseAccount, it
     * calls MemoryUtil.collect between building the parser and reading from it.
     */
    public static Directory parseCategory(String xml) throws IOException, XmlPullParserException
    {
        KXmlParser xmlparser = XmlParser.parse(xml);
        MemoryUtil.collect();
        return readCategory(xmlparser);
    }

    /**
     * Parses an int-inf document that holds an acts list followed by a user-cmds list, in that
     * order.
     */
    public static InteractionData parseInteractions(String xml) throws IOException, XmlPullParserException
    {
        KXmlParser xmlparser = XmlParser.parse(xml);
        MemoryUtil.collect();
        return readInteractions(xmlparser);
    }

    /**
     * Parses an accnt document that holds one cnts list.
     */
    public static AccountRecord parseAccount(String xml) throws IOException, XmlPullParserException
    {
        return readAccount(XmlParser.parse(xml));
    }

    /**
     * Parses an rss document into a Vector of Channel objects, one per channel child, in document
     * order. An rss element with no channels gives an empty Vector.
     */
    public static Vector parseChannels(String xml) throws IOException, XmlPullParserException
    {
        KXmlParser xmlparser = XmlParser.parse(xml);
        MemoryUtil.collect();
        return readChannels(xmlparser);
    }

    private static StorageRecord readSyncStatus(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // All six attributes are read without a namespace from the current tag, so the parser must
        // already sit on the root start tag. An absent attribute arrives as null. A value written
        // by syncStatusToXml from a null getter arrives as an empty string instead, because
        // escapeXml turns null into "".
        StorageRecord syncstatus = new StorageRecord(xmlparser.getAttributeValue("", "mbox"), xmlparser.getAttributeValue("", "intinf"), xmlparser.getAttributeValue("", "medg"), xmlparser.getAttributeValue("", "sets"), xmlparser.getAttributeValue("", "accnt"), xmlparser.getAttributeValue("", "itmstats"));
        // Moves off the root. For the self-closing mbr that syncStatusToXml writes, this lands on
        // mbr's end tag.
        xmlparser.nextTag();
        MemoryUtil.collect();
        return syncstatus;
    }

    private static Channel readChannel(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        Channel channel = new Channel();
        // The six fixed children are read strictly by position, never by name: key, title, image
        // URL, date, category and description. Each nextTag steps onto the next start tag, and
        // nextText consumes that child's text and leaves the cursor on its end tag. channelToXml
        // writes the same values in the same order, under the element names title, link,
        // description, lastBuildDate, ib:icon and ib:guid.
        xmlparser.nextTag();
        String key = xmlparser.nextText();
        xmlparser.nextTag();
        String title = xmlparser.nextText();
        xmlparser.nextTag();
        String imageUrl = xmlparser.nextText();
        xmlparser.nextTag();
        // The date text goes to GeneralUtils.parseDate unchecked, whereas readMediaItem skips
        // empty dates.
        Date date = GeneralUtils.parseDate(xmlparser.nextText());
        xmlparser.nextTag();
        String category = xmlparser.nextText();
        xmlparser.nextTag();
        String description = xmlparser.nextText();
        // After the description, the cursor is either on the first item start tag or on the
        // channel end tag when the channel has no items.
        xmlparser.nextTag();
        channel.setKey(key);
        channel.setTitle(title);
        channel.setImageUrl(imageUrl);
        channel.setTimestamp(date);
        channel.setDescription(description);
        channel.setCategory(category);
        // Each readItem call returns on the item end tag. The following nextTag therefore yields
        // START_TAG for another item and END_TAG once the channel closes, which ends the loop with
        // the cursor on channel's end tag, as the caller expects.
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                BinItem item = readItem(xmlparser);
                channel.addItem(item);
            } while(xmlparser.nextTag() == XmlPullParser.START_TAG);
        }
        MemoryUtil.collect();
        return channel;
    }

    private static Vector readChannels(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        Vector vector = new Vector();
        // Steps from the rss start tag onto the first channel. For an empty feed it lands on rss's
        // end tag instead, which skips the loop and yields an empty Vector.
        xmlparser.nextTag();
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                Channel channel = readChannel(xmlparser);
                vector.addElement(channel);
            } while(xmlparser.nextTag() == XmlPullParser.START_TAG);
        }
        return vector;
    }

    /**
     * The media entry comes first and is required. Status, seg-des and cmd-des are each optional
     * but must appear in that order, and each is recognised only in the talnoro namespace.
     */
    private static BinItem readItem(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Steps from the item start tag onto its first child, the title, which is where
        // readMediaItem expects to begin.
        xmlparser.nextTag();
        MediaItem mediaentry = readMediaItem(xmlparser);
        // readMediaItem leaves the cursor on the enclosure end tag. This step moves to the first
        // optional section, or straight to the item end tag. getName still returns the element
        // name on an end tag, so item's own end tag fails all three checks below.
        xmlparser.nextTag();
        int flags = 0;
        if(xmlparser.getName().equals("status") && xmlparser.getNamespace().equals("http://www.talnoro.com"))
        {
            String statusText = xmlparser.nextText();
            // A status that is not a plain decimal int throws NumberFormatException. For example,
            // status text "5" gives flags 5. When the section is absent, flags stay 0.
            flags = Integer.parseInt(statusText);
            xmlparser.nextTag();
        }
        // segmentlist and commandlist stay null when their sections are absent, and BinItem
        // receives those nulls.
        SegmentsDescriptor segmentlist = null;
        if(xmlparser.getName().equals("seg-des") && xmlparser.getNamespace().equals("http://www.talnoro.com"))
        {
            segmentlist = readSegmentList(xmlparser);
            xmlparser.nextTag();
        }
        InMediaCommandDescriptors commandlist = null;
        if(xmlparser.getName().equals("cmd-des") && xmlparser.getNamespace().equals("http://www.talnoro.com"))
        {
            commandlist = readCommandList(xmlparser);
            xmlparser.nextTag();
        }
        // The cursor now rests on the item end tag, which the calling loop relies on.
        BinItem item = new BinItem(mediaentry, segmentlist, commandlist);
        item.setFlags(flags);
        MemoryUtil.collect();
        return item;
    }

    private static InMediaCommandDescriptors readCommandList(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        InMediaCommandDescriptors commandlist = new InMediaCommandDescriptors();
        // Entered on cmd-des. This step lands on the first cmd, or on cmd-des's end tag for an
        // empty list, such as the self-closing cmd-des written when there are no descriptors; that
        // case returns an empty container.
        xmlparser.nextTag();
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                InMediaCommandDescriptor inmediacommanddescriptor = readCommand(xmlparser);
                commandlist.addDescriptor(inmediacommanddescriptor);
            } while(xmlparser.nextTag() == XmlPullParser.START_TAG);
        }
        return commandlist;
    }

    private static InMediaCommandDescriptor readCommand(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // key, name, desc and type are looked up in the talnoro namespace. They match only when
        // written with a prefix bound to it, as commandToXml's ib: attributes are under the
        // xmlns:ib declaration on cmd-des. Missing attributes come back as null.
        InMediaCommandDescriptor inmediacommanddescriptor = new InMediaCommandDescriptor(xmlparser.getAttributeValue("http://www.talnoro.com", "key"), xmlparser.getAttributeValue("http://www.talnoro.com", "name"), xmlparser.getAttributeValue("http://www.talnoro.com", "desc"), xmlparser.getAttributeValue("http://www.talnoro.com", "type"));
        xmlparser.nextTag();
        // The first child element is read as the segment whatever its name, and commandToXml
        // always writes a seg there. Every later child start tag is taken as a param until cmd's
        // end tag ends the loop.
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            SegmentDescriptor segment = readSegment(xmlparser);
            inmediacommanddescriptor.setSegment(segment);
            // Moves past the segment to the first param, or to cmd's end tag.
            xmlparser.nextTag();
        }
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                Parameter namevaluepair = readParam(xmlparser);
                inmediacommanddescriptor.addParam(namevaluepair);
            } while(xmlparser.nextTag() == XmlPullParser.START_TAG);
        }
        MemoryUtil.collect();
        return inmediacommanddescriptor;
    }

    private static SegmentsDescriptor readSegmentList(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // units is looked up in the talnoro namespace, and segmentListToXml writes it as ib:units.
        SegmentsDescriptor segmentlist = new SegmentsDescriptor(xmlparser.getAttributeValue("http://www.talnoro.com", "units"));
        xmlparser.nextTag();
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                SegmentDescriptor segment = readSegment(xmlparser);
                segmentlist.addSegment(segment);
                // Uses next rather than nextTag, and tolerates a single TEXT event such as
                // whitespace between seg elements. Any other event, including the END_TAG of
                // seg-des, ends the loop with the cursor left on that event.
                int event = xmlparser.next();
                if(event == XmlPullParser.TEXT)
                    event = xmlparser.next();
                if(event != XmlPullParser.START_TAG)
                    break;
            } while(true);
        }
        return segmentlist;
    }

    private static SegmentDescriptor readSegment(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Start and end are required and are looked up in the talnoro namespace. A missing or
        // non-numeric value throws NumberFormatException.
        long start = Long.parseLong(xmlparser.getAttributeValue("http://www.talnoro.com", "start"));
        long end = Long.parseLong(xmlparser.getAttributeValue("http://www.talnoro.com", "end"));
        String name = xmlparser.getAttributeValue("http://www.talnoro.com", "name");
        // Moves from the seg start tag to its end tag. seg is written self-closing, which the
        // parser reports as a start tag followed by an end tag.
        xmlparser.nextTag();
        SegmentDescriptor segment = new SegmentDescriptor(start, end, name);
        MemoryUtil.collect();
        return segment;
    }

    /**
     * Title, description, guid and publication date are read by position. An empty or absent date
     * yields null instead of a parse attempt.
     */
    private static MediaItem readMediaItem(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Entered on the title start tag. nextText leaves the cursor on that element's end tag and
        // each nextTag steps to the next child, so the order title, description, guid, pubDate is
        // fixed.
        String name = xmlparser.nextText();
        xmlparser.nextTag();
        String description = xmlparser.nextText();
        xmlparser.nextTag();
        String uid = xmlparser.nextText();
        xmlparser.nextTag();
        String createdText = xmlparser.nextText();
        // After pubDate, the cursor is either on the optional syncDate or directly on enclosure.
        xmlparser.nextTag();
        Date created = null;
        // mediaEntryToXml writes an empty pubDate when the created date is null, and that empty
        // text comes back here as null rather than being parsed.
        if(createdText != null && !createdText.equals(""))
            created = GeneralUtils.parseDate(createdText);
        String elementName = xmlparser.getName();
        Date modified = null;
        // When syncDate is present it is consumed and the cursor moves on to enclosure; when it is
        // absent, the cursor is already there. Either way, the attribute reads below run on the
        // enclosure tag.
        if(elementName.equals("syncDate"))
        {
            String modifiedText = xmlparser.nextText();
            xmlparser.nextTag();
            if(modifiedText != null && !modifiedText.equals(""))
                modified = GeneralUtils.parseDate(modifiedText);
        }
        String url = xmlparser.getAttributeValue("", "url");
        String type = xmlparser.getAttributeValue("", "type");
        // length must be present and a decimal int, or NumberFormatException is thrown. Its value
        // is stored as the priority, and the duration below as the file size, matching how
        // mediaEntryToXml writes them.
        int length = Integer.parseInt(xmlparser.getAttributeValue("", "length"));
        // Steps into the enclosure, whose children are icon and then duration.
        xmlparser.nextTag();
        String iconUrl = xmlparser.nextText();
        xmlparser.nextTag();
        long duration = Long.parseLong(xmlparser.nextText());
        // Leaves the cursor on the enclosure end tag, which is where readItem resumes.
        xmlparser.nextTag();
        MediaItem mediaentry = new MediaItem();
        mediaentry.setUid(uid);
        mediaentry.setName(name);
        mediaentry.setDescription(description);
        mediaentry.setCreated(created);
        mediaentry.setModified(modified);
        mediaentry.setType(type);
        mediaentry.setUrl(url);
        mediaentry.setPriority(length);
        mediaentry.setFileSize(duration);
        mediaentry.setIconUrl(iconUrl);
        MemoryUtil.collect();
        return mediaentry;
    }

    private static Directory readCategory(KXmlParser xmlparser) throws XmlPullParserException, IOException
    {
        // These are attributes of the current cat tag, read without a namespace. An absent guid,
        // name, desc or icon gives null.
        String uid = xmlparser.getAttributeValue("", "guid");
        String name = xmlparser.getAttributeValue("", "name");
        String description = xmlparser.getAttributeValue("", "desc");
        String iconUrl = xmlparser.getAttributeValue("", "icon");
        String newItemsText = xmlparser.getAttributeValue("", "new-items");
        int newItems = 0;
        // A missing new-items count defaults to 0, while a present but non-numeric one throws
        // NumberFormatException.
        if(newItemsText != null)
            newItems = Integer.parseInt(newItemsText);
        String fetchedText = xmlparser.getAttributeValue("", "fetched");
        boolean fetched = false;
        // Only the exact string "true" sets fetched. "TRUE", "1" or an absent attribute all leave
        // it false.
        if(fetchedText != null && fetchedText.equals("true"))
            fetched = true;
        // Lands on the first child, or on cat's end tag for a leaf category, such as the
        // self-closing cat that categoryToXml writes when there are no children.
        xmlparser.nextTag();
        Directory category = new Directory();
        category.setUid(uid);
        category.setName(name);
        category.setDescription(description);
        category.setIconUrl(iconUrl);
        category.setNewItems(newItems);
        category.setFetched(fetched);
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                // Children are dispatched by element name, so subcategories, channels and items
                // may appear in any order and may be mixed. Each branch's reader returns on its
                // element's end tag, which keeps the loop's nextTag in step.
                if(xmlparser.getName().equals("cat"))
                {
                    Directory subcategory = readCategory(xmlparser);
                    category.addSubdirectory(subcategory);
                } else
                if(xmlparser.getName().equals("channel"))
                {
                    Playlist mediachannel = readMediaChannel(xmlparser);
                    category.addPlaylist(mediachannel);
                } else
                if(xmlparser.getName().equals("item"))
                {
                    // The whole item is parsed, including any status, seg-des and cmd-des
                    // sections, but only its media entry is kept in the category.
                    BinItem item = readItem(xmlparser);
                    MediaItem mediaentry = item.getMediaEntry();
                    category.addMedia(mediaentry);
                } else
                {
                    // Any other child name aborts the whole parse with an IOException that names
                    // the tag.
                    throw new IOException((new StringBuffer()).append("expected cat or item and found start tag ").append(xmlparser.getName()).toString());
                }
            } while(xmlparser.nextTag() == XmlPullParser.START_TAG);
        }
        MemoryUtil.collect();
        return category;
    }

    private static Playlist readMediaChannel(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        Playlist mediachannel = new Playlist();
        // The six children are read by position: name, title, description, date, icon URL and uid.
        // These match mediaChannelToXml's title, link, description, lastBuildDate, ib:icon and
        // ib:guid. The last nextTag leaves the cursor on the channel end tag.
        xmlparser.nextTag();
        String name = xmlparser.nextText();
        xmlparser.nextTag();
        String title = xmlparser.nextText();
        xmlparser.nextTag();
        String description = xmlparser.nextText();
        xmlparser.nextTag();
        Date date = GeneralUtils.parseDate(xmlparser.nextText());
        xmlparser.nextTag();
        String iconUrl = xmlparser.nextText();
        xmlparser.nextTag();
        String uid = xmlparser.nextText();
        xmlparser.nextTag();
        mediachannel.setName(name);
        mediachannel.setTitle(title);
        mediachannel.setDescription(description);
        mediachannel.setLastUpdated(date);
        mediachannel.setIconUrl(iconUrl);
        mediachannel.setUid(uid);
        MemoryUtil.collect();
        return mediachannel;
    }

    private static InteractionData readInteractions(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Entered on the int-inf root; this step moves to acts. readActions must run before
        // readUserCommands because the document order is fixed.
        xmlparser.nextTag();
        UserActionList actionlist = readActions(xmlparser);
        // Moves from the acts end tag to the user-cmds start tag.
        xmlparser.nextTag();
        CommandList commandqueue = readUserCommands(xmlparser);
        // Moves to the int-inf end tag.
        xmlparser.nextTag();
        InteractionData interactiondata = new InteractionData(actionlist, commandqueue);
        return interactiondata;
    }

    private static AccountRecord readAccount(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Moves from the accnt root to cnts. Once readContacts ends on cnts's end tag, the
        // following nextTag reaches accnt's end tag.
        xmlparser.nextTag();
        AccountList contactlist = readContacts(xmlparser);
        xmlparser.nextTag();
        AccountRecord account = new AccountRecord(contactlist);
        return account;
    }

    private static AccountList readContacts(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Entered on cnts. For an empty list, as contactListToXml writes for zero contacts or a
        // null list, this lands directly on cnts's end tag.
        xmlparser.nextTag();
        AccountList contactlist = new AccountList();
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                Account contact = readContact(xmlparser);
                contactlist.add(contact);
                // Uses the same single-TEXT skip as readSegmentList: whitespace between cnt
                // elements is tolerated, and any other event stops the loop.
                int event = xmlparser.next();
                if(event == XmlPullParser.TEXT)
                    event = xmlparser.next();
                if(event != XmlPullParser.START_TAG)
                    break;
            } while(true);
        }
        return contactlist;
    }

    private static CommandList readUserCommands(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Entered on user-cmds; this step moves to the first user-cmd, or to the list's end tag.
        xmlparser.nextTag();
        CommandList commandqueue = new CommandList();
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                UserCommand command = readUserCommand(xmlparser);
                commandqueue.addCommand(command);
                // readUserCommand returns on a user-cmd end tag, and next then advances. One TEXT
                // event is skipped before checking for another start tag.
                int event = xmlparser.next();
                if(event == XmlPullParser.TEXT)
                    event = xmlparser.next();
                if(event != XmlPullParser.START_TAG)
                    break;
            } while(true);
        }
        return commandqueue;
    }

    private static UserCommand readUserCommand(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // type is read without a namespace. userCommandToXml writes it from the command's getName.
        String type = xmlparser.getAttributeValue("", "type");
        xmlparser.nextTag();
        UserCommand command = new UserCommand(type);
        // A command with no params is written self-closing, so nextTag lands on its end tag and
        // this block is skipped.
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                Parameter namevaluepair = readParam(xmlparser);
                command.addParam(namevaluepair);
                // readParam ends on the param end tag, so this step reaches the next sibling or
                // the whitespace before it.
                int event = xmlparser.next();
                if(event == XmlPullParser.TEXT)
                    event = xmlparser.next();
                if(event != XmlPullParser.START_TAG)
                    break;
            } while(true);
        }
        MemoryUtil.collect();
        return command;
    }

    private static UserActionList readActions(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Entered on acts; this step moves to the first act, or to acts's end tag.
        xmlparser.nextTag();
        UserActionList actionlist = new UserActionList();
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                UserAction action = readAction(xmlparser);
                actionlist.addAction(action);
                int event = xmlparser.next();
                if(event == XmlPullParser.TEXT)
                    event = xmlparser.next();
                if(event != XmlPullParser.START_TAG)
                    break;
            } while(true);
        }
        return actionlist;
    }

    private static UserAction readAction(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String type = xmlparser.getAttributeValue("", "type");
        // time must be present and fit a long, or NumberFormatException is thrown. actionToXml
        // writes it as a decimal string.
        long time = Long.parseLong(xmlparser.getAttributeValue("", "time"));
        xmlparser.nextTag();
        UserAction action = new UserAction(type, time);
        // Params follow until the act end tag, using the same single-TEXT skip as the other lists.
        if(xmlparser.getEventType() == XmlPullParser.START_TAG)
        {
            do {
                Parameter namevaluepair = readParam(xmlparser);
                action.addParam(namevaluepair);
                int event = xmlparser.next();
                if(event == XmlPullParser.TEXT)
                    event = xmlparser.next();
                if(event != XmlPullParser.START_TAG)
                    break;
            } while(true);
        }
        MemoryUtil.collect();
        return action;
    }

    private static Account readContact(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Reads user-id without a namespace, then moves to the cnt end tag, since cnt has no
        // children.
        String userId = xmlparser.getAttributeValue("", "user-id");
        xmlparser.nextTag();
        return new Account(userId);
    }

    private static Parameter readParam(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Both attributes come from the current param tag without a namespace, and absent ones are
        // null. The nextTag moves to the param end tag so that the list loops stay in step.
        String name = xmlparser.getAttributeValue("", "name");
        String value = xmlparser.getAttributeValue("", "value");
        xmlparser.nextTag();
        return new Parameter(name, value);
    }

    public static String syncStatusToXml(StorageRecord syncstatus)
    {
        StringBuffer stringbuffer = new StringBuffer();
        // These are the same six attribute names that readSyncStatus reads, and names[i] pairs
        // with values[i].
        String names[] = {
            "mbox", "intinf", "medg", "sets", "accnt", "itmstats"
        };
        String values[] = {
            syncstatus.getListData(), syncstatus.getInteractionData(), syncstatus.getMediaGuide(), syncstatus.getSettings(), syncstatus.getAccount(), syncstatus.getHashtable()
        };
        // Produces one self-closing element with no namespace and no XML declaration, for example
        // <mbr mbox='1' intinf='2' .../>, in which any null value becomes an empty attribute.
        stringbuffer.append(openTagWithAttributes(new StringBuffer("mbr"), names, values, false));
        MemoryUtil.collect();
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * withHeader prepends the XML declaration, for use only when this is the whole document.
     */
    public static String interactionsToXml(InteractionData interactiondata, boolean withHeader)
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(withHeader)
            stringbuffer.append(xmlHeader);
        // Only the root declares xmlns:ib. acts, user-cmds and their children use the ib: prefix
        // without their own declaration and rely on this one.
        stringbuffer.append(openNamespacedTag(ibTag("int-inf"), true, "http://www.talnoro.com", "ib"));
        stringbuffer.append(actionsToXml(interactiondata.getActionList()));
        stringbuffer.append(userCommandsToXml(interactiondata.getCommandList()));
        stringbuffer.append(closeTag(ibTag("int-inf")));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    private static String channelToXml(Channel channel)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int itemCount = channel.itemCount();
        // An empty namespace makes openNamespacedTag write a plain <channel> with no declaration.
        stringbuffer.append(openNamespacedTag(new StringBuffer("channel"), true, "", "ib"));
        // The element names here do not match the fields stored in them. readChannel reads these
        // six by position, so the order key, title, image URL, timestamp, category, description
        // must stay aligned with it.
        stringbuffer.append(textElement("title", channel.getKey()));
        stringbuffer.append(textElement("link", channel.getTitle()));
        stringbuffer.append(textElement("description", channel.getImageUrl()));
        Date date = channel.getTimestamp();
        // A missing timestamp is written as Date(0), the epoch, rather than left null.
        if(date == null)
            date = new Date(0L);
        stringbuffer.append(textElement("lastBuildDate", GeneralUtils.formatDate(date, "")));
        // ib:icon and ib:guid each carry their own xmlns:ib declaration, because neither the
        // enclosing channel nor rss declares one.
        stringbuffer.append(namespacedTextElement(ibTag("icon"), channel.getCategory(), "ib", "http://www.talnoro.com"));
        stringbuffer.append(namespacedTextElement(ibTag("guid"), channel.getDescription(), "ib", "http://www.talnoro.com"));
        if(itemCount > 0)
        {
            for(int j = 0; j < itemCount; j++)
            {
                BinItem item = channel.getItem(j);
                stringbuffer.append(itemToXml(item));
            }

        }
        stringbuffer.append(closeTag("channel"));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    public static String categoryToXml(Directory category)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int subdirectoryCount = category.getSubdirectoryCount();
        int playlistCount = category.getPlaylistCount();
        int mediaCount = category.getMediaCount();
        String names[] = {
            "guid", "name", "desc", "icon", "new-items", "fetched"
        };
        // new-items and fetched are written as a decimal string and as "true" or "false", the
        // forms that readCategory parses back.
        String values[] = {
            category.getUid(), category.getName(), category.getDescription(), category.getIconUrl(), String.valueOf(category.getNewItems()), String.valueOf(category.isFetched())
        };
        // Every cat, nested ones included, declares xmlns:ib itself. The tag is self-closing when
        // the three counts sum to 0, and the close tag below is written under the same condition,
        // which keeps open and close balanced. For example, 1 subdirectory, 0 playlists and 2
        // media sum to 3, giving an open tag and a matching close.
        stringbuffer.append(openTagWithAttributes(ibTag("cat"), names, values, subdirectoryCount + playlistCount + mediaCount > 0, "http://www.talnoro.com", "ib"));
        // Children go out as subdirectories, then playlists, then media. readCategory dispatches
        // by name, so reading does not depend on this order.
        if(subdirectoryCount > 0)
        {
            for(int l = 0; l < subdirectoryCount; l++)
            {
                Directory subcategory = category.getSubdirectory(l);
                stringbuffer.append(categoryToXml(subcategory));
            }

        }
        if(playlistCount > 0)
        {
            for(int i1 = 0; i1 < playlistCount; i1++)
            {
                Playlist mediachannel = category.getPlaylist(i1);
                stringbuffer.append(mediaChannelToXml(mediachannel));
            }

        }
        if(mediaCount > 0)
        {
            for(int j1 = 0; j1 < mediaCount; j1++)
            {
                MediaItem mediaentry = category.getMedia(j1);
                // Media entries are wrapped in ib:item with only the media fields and no status or
                // sections. readItem accepts this because each of those sections is optional.
                stringbuffer.append(openTag(ibTag("item"), true));
                stringbuffer.append(mediaEntryToXml(mediaentry));
                stringbuffer.append(closeTag(ibTag("item")));
            }

        }
        if(mediaCount + playlistCount + subdirectoryCount > 0)
            stringbuffer.append(closeTag(ibTag("cat")));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    private static String itemToXml(BinItem item)
    {
        StringBuffer stringbuffer = new StringBuffer();
        // Sections are written in the order readItem expects: media entry, status, seg-des,
        // cmd-des. The status is written even when the flags are 0.
        stringbuffer.append(openTag("item", true));
        stringbuffer.append(mediaEntryToXml(item.getMediaEntry()));
        stringbuffer.append(namespacedTextElement(ibTag("status"), String.valueOf(item.getFlags()), "ib", "http://www.talnoro.com"));
        // Neither the segment list nor the command list may be null, because segmentListToXml and
        // commandListToXml call methods on them without a check.
        stringbuffer.append(segmentListToXml(item.getSegments()));
        stringbuffer.append(commandListToXml(item.getCommands()));
        stringbuffer.append(closeTag("item"));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    public static String rssToXml(Vector channels)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int channelCount = channels.size();
        // rss gets no namespace declaration. The ib elements inside declare the namespace either
        // on themselves or on their section element.
        stringbuffer.append(openNamespacedTag(new StringBuffer("rss"), true, "", "ib"));
        if(channelCount > 0)
        {
            for(int j = 0; j < channelCount; j++)
            {
                Channel channel = (Channel)channels.elementAt(j);
                stringbuffer.append(channelToXml(channel));
            }

        }
        stringbuffer.append(closeTag("rss"));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    private static StringBuffer userCommandsToXml(CommandList commandqueue)
    {
        // A null list and an empty one produce the same self-closing <ib:user-cmds/>, which
        // readUserCommands reads back as an empty CommandList.
        if(commandqueue == null)
            return openTag(ibTag("user-cmds"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int commandCount = commandqueue.getCommandCount();
        // hasContent and the close tag below both depend on commandCount > 0, which keeps the
        // element balanced.
        stringbuffer.append(openTag(ibTag("user-cmds"), commandCount > 0));
        if(commandCount > 0)
        {
            for(int j = 0; j < commandCount; j++)
            {
                UserCommand command = commandqueue.getCommand(j);
                stringbuffer.append(userCommandToXml(command));
            }

            stringbuffer.append(closeTag(ibTag("user-cmds")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer userCommandToXml(UserCommand command)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String names[] = {
            "type"
        };
        String values[] = {
            command.getName()
        };
        int paramCount = command.getParamCount();
        // type comes from getName. A command with no params becomes a self-closing ib:user-cmd,
        // and the close tag is skipped.
        stringbuffer.append(openTagWithAttributes(ibTag("user-cmd"), names, values, paramCount > 0));
        if(paramCount > 0)
        {
            for(int j = 0; j < paramCount; j++)
            {
                Parameter namevaluepair = command.getParam(j);
                stringbuffer.append(paramToXml(namevaluepair));
            }

            stringbuffer.append(closeTag(ibTag("user-cmd")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer paramToXml(Parameter namevaluepair)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String names[] = {
            "name", "value"
        };
        String values[] = {
            namevaluepair.getName(), namevaluepair.getValue()
        };
        // The param is always self-closing, for example <ib:param name='n' value='v'/>. It
        // declares no namespace, so it must sit inside an element that declares ib.
        stringbuffer.append(openTagWithAttributes(ibTag("param"), names, values, false));
        return stringbuffer;
    }

    private static StringBuffer actionsToXml(UserActionList actionlist)
    {
        // As in userCommandsToXml, null and empty lists both yield <ib:acts/>.
        if(actionlist == null)
            return openTag(ibTag("acts"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int actionCount = actionlist.getActionCount();
        stringbuffer.append(openTag(ibTag("acts"), actionCount > 0));
        if(actionCount > 0)
        {
            for(int j = 0; j < actionCount; j++)
            {
                UserAction action = actionlist.getAction(j);
                stringbuffer.append(actionToXml(action));
            }

            stringbuffer.append(closeTag(ibTag("acts")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer actionToXml(UserAction action)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String names[] = {
            "type", "time"
        };
        // time is written as a decimal string, which readAction parses with Long.parseLong.
        String values[] = {
            action.getName(), String.valueOf(action.getTimestamp())
        };
        int paramCount = action.getParamCount();
        stringbuffer.append(openTagWithAttributes(ibTag("act"), names, values, paramCount > 0));
        if(paramCount > 0)
        {
            for(int j = 0; j < paramCount; j++)
            {
                Parameter namevaluepair = action.getParam(j);
                stringbuffer.append(paramToXml(namevaluepair));
            }

            stringbuffer.append(closeTag(ibTag("act")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer commandListToXml(InMediaCommandDescriptors commandlist)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int commandCount = commandlist.getDescriptorCount();
        // cmd-des declares xmlns:ib itself. That declaration binds the ib: attributes written by
        // commandToXml, so readCommand's namespaced lookups find them. Empty lists become
        // self-closing, with no close tag.
        stringbuffer.append(openNamespacedTag(ibTag("cmd-des"), commandCount > 0, "http://www.talnoro.com", "ib"));
        if(commandCount > 0)
        {
            for(int j = 0; j < commandCount; j++)
            {
                InMediaCommandDescriptor inmediacommanddescriptor = commandlist.getDescriptor(j);
                stringbuffer.append(commandToXml(inmediacommanddescriptor));
            }

            stringbuffer.append(closeTag(ibTag("cmd-des")));
        }
        return stringbuffer;
    }

    private static StringBuffer commandToXml(InMediaCommandDescriptor inmediacommanddescriptor)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String names[] = {
            "ib:key", "ib:name", "ib:desc", "ib:type"
        };
        // Values pair by position with key, name, desc and type, the same attribute names
        // readCommand looks up in the talnoro namespace.
        String values[] = {
            inmediacommanddescriptor.getKey(), inmediacommanddescriptor.getName(), inmediacommanddescriptor.getDescription(), inmediacommanddescriptor.getCommand()
        };
        // cmd is always opened with content and always closed below, because a segment is written
        // into it unconditionally.
        stringbuffer.append(openTagWithAttributes(ibTag("cmd"), names, values, true));
        // The segment must not be null, since segmentToXml reads it without a check. It goes first
        // because readCommand takes the first child as the segment.
        stringbuffer.append(segmentToXml(inmediacommanddescriptor.getSegment()));
        // Parameters follow the segment slot, at indexes 1 up to getParamCount(). A count of 0
        // writes none.
        int paramCount = inmediacommanddescriptor.getParamCount();
        if(paramCount > 0)
        {
            for(int j = 1; j <= paramCount; j++)
            {
                Parameter namevaluepair = inmediacommanddescriptor.getParam(j);
                stringbuffer.append(paramToXml(namevaluepair));
            }

        }
        stringbuffer.append(closeTag(ibTag("cmd")));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer segmentListToXml(SegmentsDescriptor segmentlist)
    {
        StringBuffer stringbuffer = new StringBuffer();
        // units carries the ib: prefix because readSegmentList looks it up in the talnoro
        // namespace. The prefix is bound by the declaration on this same tag.
        String names[] = {
            "ib:units"
        };
        String values[] = {
            segmentlist.getUnits()
        };
        int segmentCount = segmentlist.getSegmentCount();
        StringBuffer tag = ibTag("seg-des");
        // seg-des is self-closing when there are no segments; otherwise it is closed using the
        // same tag buffer. For example, 2 segments give the open tag with ib:units, two seg
        // elements, then </ib:seg-des>.
        stringbuffer.append(openTagWithAttributes(tag, names, values, segmentCount > 0, "http://www.talnoro.com", "ib"));
        if(segmentCount > 0)
        {
            for(int j = 0; j < segmentCount; j++)
            {
                SegmentDescriptor segment = segmentlist.getSegment(j);
                stringbuffer.append(segmentToXml(segment));
            }

            stringbuffer.append(closeTag(tag));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer segmentToXml(SegmentDescriptor segment)
    {
        StringBuffer stringbuffer = new StringBuffer();
        // readSegment looks attributes up by namespaced name, so this order does not matter. start
        // and end are written as decimal longs, which Long.parseLong reads back.
        String names[] = {
            "ib:name", "ib:start", "ib:end"
        };
        String values[] = {
            segment.getName(), String.valueOf(segment.getStart()), String.valueOf(segment.getEnd())
        };
        // No xmlns is written here, so the ib prefix must be declared by an enclosing seg-des or
        // cmd-des.
        stringbuffer.append(openTagWithAttributes(ibTag("seg"), names, values, false));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer mediaChannelToXml(Playlist mediachannel)
    {
        StringBuffer stringbuffer = new StringBuffer();
        // Unlike channelToXml, this channel declares xmlns:ib, and the plain ib:icon and ib:guid
        // elements below rely on it.
        stringbuffer.append(openNamespacedTag(new StringBuffer("channel"), true, "http://www.talnoro.com", "ib"));
        stringbuffer.append(textElement("title", mediachannel.getName()));
        stringbuffer.append(textElement("link", mediachannel.getTitle()));
        stringbuffer.append(textElement("description", mediachannel.getDescription()));
        Date date = mediachannel.getLastUpdated();
        // A missing last-updated date is written as Date(0), the epoch, rather than as an empty
        // element.
        if(date == null)
            date = new Date(0L);
        stringbuffer.append(textElement("lastBuildDate", GeneralUtils.formatDate(date, "")));
        stringbuffer.append(textElement(ibTag("icon"), mediachannel.getIconUrl()));
        stringbuffer.append(textElement(ibTag("guid"), mediachannel.getUid()));
        stringbuffer.append(closeTag("channel"));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer mediaEntryToXml(MediaItem mediaentry)
    {
        StringBuffer stringbuffer = new StringBuffer();
        // Elements are written in the fixed order that readMediaItem consumes by position: title,
        // description, guid, pubDate, syncDate, then enclosure.
        stringbuffer.append(textElement("title", mediaentry.getName()));
        stringbuffer.append(textElement("description", mediaentry.getDescription()));
        stringbuffer.append(textElement("guid", mediaentry.getUid()));
        // A null date becomes an empty element through textElement, and readMediaItem turns the
        // empty text back into null. syncDate is always written, even though the reader treats it
        // as optional.
        stringbuffer.append(textElement(new StringBuffer("pubDate"), mediaentry.getCreated() != null ? GeneralUtils.formatDate(mediaentry.getCreated(), "") : null));
        stringbuffer.append(textElement(new StringBuffer("syncDate"), mediaentry.getModified() != null ? GeneralUtils.formatDate(mediaentry.getModified(), "") : null));
        String names[] = {
            "url", "type", "length"
        };
        // length carries the priority and duration carries the file size, the same pairing that
        // readMediaItem uses on the way back.
        String values[] = {
            mediaentry.getUrl(), mediaentry.getType(), String.valueOf(mediaentry.getPriority())
        };
        // enclosure is opened with content because icon and duration are nested inside it, and the
        // closing tag after them ends it.
        stringbuffer.append(openTagWithAttributes(new StringBuffer("enclosure"), names, values, true));
        stringbuffer.append(namespacedTextElement(ibTag("icon"), mediaentry.getIconUrl(), "ib", "http://www.talnoro.com"));
        stringbuffer.append(namespacedTextElement(ibTag("duration"), String.valueOf(mediaentry.getFileSize()), "ib", "http://www.talnoro.com"));
        stringbuffer.append(closeTag("enclosure"));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer textElement(String name, String text)
    {
        return textElement(new StringBuffer(name), text);
    }

    private static StringBuffer textElement(StringBuffer tag, String text)
    {
        // Null text becomes an empty element, so ("title", null) gives <title></title>. Otherwise
        // the text is escaped, so ("title", "A&B") gives <title>A&amp;B</title>.
        if(text == null)
            text = "";
        return new StringBuffer().append("<").append(tag).append(">").append(escapeXml(text)).append("</").append(tag).append(">");
    }

    private static StringBuffer namespacedTextElement(StringBuffer tag, String text, String prefix, String namespace)
    {
        if(text == null)
            text = "";
        return new StringBuffer().append("<").append(tag).append(" xmlns:").append(prefix).append("=\"").append(namespace).append("\">").append(escapeXml(text)).append("</").append(tag).append(">");
    }

    private static StringBuffer ibTag(String name)
    {
        // Adds the ib prefix, so "cat" becomes ib:cat.
        return prefixedName("ib", name);
    }

    private static StringBuffer prefixedName(String prefix, String name)
    {
        return (new StringBuffer(prefix)).append(":").append(name);
    }

    private static StringBuffer openTag(String name, boolean hasContent)
    {
        return openTag(new StringBuffer(name), hasContent);
    }

    private static StringBuffer openTag(StringBuffer tag, boolean hasContent)
    {
        // A null namespace means no xmlns declaration is written.
        return openNamespacedTag(tag, hasContent, null, null);
    }

    private static StringBuffer openNamespacedTag(StringBuffer tag, boolean hasContent, String namespace, String prefix)
    {
        StringBuffer xmlns = new StringBuffer();
        if(namespace == null || namespace.equals(""))
            return hasContent ? new StringBuffer().append("<").append(tag).append(">") : new StringBuffer().append("<").append(tag).append("/>");
        xmlns.append("xmlns:").append(prefix).append("='").append(namespace).append("'");
        return hasContent ? new StringBuffer("<").append(tag).append(" ").append(xmlns).append(">") : new StringBuffer().append("<").append(tag).append(" ").append(xmlns).append(" />");
    }

    private static StringBuffer openTagWithAttributes(StringBuffer tag, String names[], String values[], boolean hasContent)
    {
        return openTagWithAttributes(tag, names, values, hasContent, null, null);
    }

    private static StringBuffer openTagWithAttributes(StringBuffer tag, String names[], String values[], boolean hasContent, String namespace, String prefix)
    {
        StringBuffer xmlns = new StringBuffer();
        // Here only null skips the declaration; unlike openNamespacedTag, an empty string still
        // writes one. The declaration ends with a space so that the first attribute can follow it.
        if(namespace != null)
            xmlns = new StringBuffer().append("xmlns:").append(prefix).append("='").append(namespace).append("' ");
        // This is only an initial capacity, and the buffer grows as needed. For tag mbr with six
        // values it reserves 3 + 3*6*6 = 111 chars.
        StringBuffer element = new StringBuffer(tag.length() + tag.length() * values.length * 6);
        element.append("<").append(tag).append(" ").append(xmlns);
        // The loop runs over values and pairs each with names[i], so names must be at least as
        // long. Values are escaped and names are not. For example, tag ib:user-cmd with names
        // {"type"}, values {"a<b"}, no content and no namespace gives <ib:user-cmd
        // type='a&lt;b'/>.
        for(int i = 0; i < values.length; i++)
            if(i == 0)
                element.append(names[i]).append("='").append(escapeXml(values[i])).append("'");
            else
                element.append(" ").append(names[i]).append("='").append(escapeXml(values[i])).append("'");

        // With hasContent false the tag is self-closing. Callers append a matching close tag only when
        // they passed true, and doing otherwise produces unbalanced XML.
        if(hasContent)
            element.append(">");
        else
            element.append("/>");
        return element;
    }

    /**
     * Null becomes empty. The five XML special characters are replaced by entities, for example
     * "a<b" becomes "a&lt;b". Both quote kinds are escaped because the same routine serves text
     * and single-quoted attributes.
     */
    private static StringBuffer escapeXml(String text)
    {
        if(text == null)
            return new StringBuffer("");
        // Reserves 20 chars of slack before the buffer has to grow. Each special character expands
        // to between four and six chars.
        StringBuffer stringbuffer = new StringBuffer(text.length() + 20);
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
            default:
                stringbuffer.append(c);
                break;

            case 60: // '<'
                stringbuffer.append("&lt;");
                break;

            case 62: // '>'
                stringbuffer.append("&gt;");
                break;

            case 34: // '"'
                stringbuffer.append("&quot;");
                break;

            case 39: // '\''
                stringbuffer.append("&apos;");
                break;

            case 38: // '&'
                stringbuffer.append("&amp;");
                break;
            }
        }

        return stringbuffer;
    }

    private static StringBuffer closeTag(String name)
    {
        return closeTag(new StringBuffer(name));
    }

    private static StringBuffer closeTag(StringBuffer tag)
    {
        // ib:cat gives </ib:cat>. The tag buffer is only read, so callers such as segmentListToXml
        // can reuse one buffer for both opening and closing.
        return new StringBuffer().append("</").append(tag).append(">");
    }

    /**
     * withHeader prepends the XML declaration. The accnt root carries no namespace.
     */
    public static String accountToXml(AccountRecord account, boolean withHeader)
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(withHeader)
            stringbuffer.append(xmlHeader);
        // A null namespace gives a plain <accnt> with no declaration.
        stringbuffer.append(openNamespacedTag(new StringBuffer("accnt"), true, null, null));
        stringbuffer.append(contactListToXml(account.getAccountList()));
        stringbuffer.append(closeTag(new StringBuffer("accnt")));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    private static StringBuffer contactListToXml(AccountList contactlist)
    {
        // Null and empty lists both give a self-closing <cnts/>, which readContacts reads back as
        // an empty AccountList.
        if(contactlist == null)
            return openTag(new StringBuffer("cnts"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int contactCount = contactlist.getAccountCount();
        // The close tag is written only when contacts exist, matching hasContent.
        stringbuffer.append(openTag(new StringBuffer("cnts"), contactCount > 0));
        if(contactCount > 0)
        {
            for(int j = 0; j < contactCount; j++)
            {
                Account contact = contactlist.getAccount(j);
                stringbuffer.append(contactToXml(contact));
            }

            stringbuffer.append(closeTag(new StringBuffer("cnts")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer contactToXml(Account contact)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String names[] = {
            "user-id"
        };
        // user-id is taken from getName and written as a self-closing cnt. readContact reads it
        // back into the Account constructor.
        String values[] = {
            contact.getName()
        };
        stringbuffer.append(openTagWithAttributes(new StringBuffer("cnt"), names, values, false));
        MemoryUtil.collect();
        return stringbuffer;
    }
}
