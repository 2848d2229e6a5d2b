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
import com.talnoro.poc.client.mbin.Item2;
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
import org.xmlpull.v1.XmlPullParserException;

public final class FeedXml
{
    /**
     * Shared declaration that is prepended only when a serializer's flag asks for a full document.
     */
    private static final StringBuffer xmlHeader = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

    /**
     * Public entry points take a whole document string. Parse and number format errors propagate
     * to the caller, and no partial result is returned.
     */
    public static StorageRecord parseSyncStatus(String s) throws IOException, XmlPullParserException
    {
        return readSyncStatus(XmlParser.parse(s));
    }

    public static Directory parseCategory(String s) throws IOException, XmlPullParserException
    {
        KXmlParser xmlparser = XmlParser.parse(s);
        MemoryUtil.collect();
        return readCategory(xmlparser);
    }

    public static InteractionData parseInteractions(String s) throws IOException, XmlPullParserException
    {
        KXmlParser xmlparser = XmlParser.parse(s);
        MemoryUtil.collect();
        return readInteractions(xmlparser);
    }

    public static AccountRecord parseAccount(String s) throws IOException, XmlPullParserException
    {
        return readAccount(XmlParser.parse(s));
    }

    public static Vector parseChannels(String s) throws IOException, XmlPullParserException
    {
        KXmlParser xmlparser = XmlParser.parse(s);
        MemoryUtil.collect();
        return readChannels(xmlparser);
    }

    private static StorageRecord readSyncStatus(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // All six attributes are optional and passed through as null when absent. The order
        // matches the names in syncStatusToXml.
        StorageRecord syncstatus = new StorageRecord(xmlparser.getAttributeValue("", "mbox"), xmlparser.getAttributeValue("", "intinf"), xmlparser.getAttributeValue("", "medg"), xmlparser.getAttributeValue("", "sets"), xmlparser.getAttributeValue("", "accnt"), xmlparser.getAttributeValue("", "itmstats"));
        xmlparser.nextTag();
        MemoryUtil.collect();
        return syncstatus;
    }

    /**
     * Fields are taken by position, not by element name, so the six child elements must appear in
     * exactly the order channelToXml writes them. Items follow until the loop condition fails.
     */
    private static Channel readChannel(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        Channel channel = new Channel();
        xmlparser.nextTag();
        String s = xmlparser.nextText();
        xmlparser.nextTag();
        String s1 = xmlparser.nextText();
        xmlparser.nextTag();
        String s2 = xmlparser.nextText();
        xmlparser.nextTag();
        Date date = GeneralUtils.parseDate(xmlparser.nextText());
        xmlparser.nextTag();
        String s3 = xmlparser.nextText();
        xmlparser.nextTag();
        String s4 = xmlparser.nextText();
        xmlparser.nextTag();
        channel.setKey(s);
        channel.setTitle(s1);
        channel.setImageUrl(s2);
        channel.setTimestamp(date);
        channel.setDescription(s4);
        channel.setCategory(s3);
        if(xmlparser.getEventType() == 2)
        {
            do {
                Item2 item = readItem(xmlparser);
                channel.addItem(item);
            } while(xmlparser.nextTag() == 2);
        }
        MemoryUtil.collect();
        return channel;
    }

    private static Vector readChannels(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        Vector vector = new Vector();
        xmlparser.nextTag();
        if(xmlparser.getEventType() == 2)
        {
            do {
                Channel channel = readChannel(xmlparser);
                vector.addElement(channel);
            } while(xmlparser.nextTag() == 2);
        }
        return vector;
    }

    /**
     * The media entry comes first and is required. Status, seg-des and cmd-des are each optional
     * but must appear in that order, and each is recognised only in the talnoro namespace.
     */
    private static Item2 readItem(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.nextTag();
        MediaItem mediaentry = readMediaItem(xmlparser);
        xmlparser.nextTag();
        // A missing status element leaves the status at 0. Non-numeric status text throws
        // NumberFormatException.
        int i = 0;
        if(xmlparser.getName().equals("status") && xmlparser.getNamespace().equals("http://www.talnoro.com"))
        {
            String s = xmlparser.nextText();
            i = Integer.parseInt(s);
            xmlparser.nextTag();
        }
        // Segments and commands stay null when their elements are absent.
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
        Item2 item = new Item2(mediaentry, segmentlist, commandlist);
        item.setFlags(i);
        MemoryUtil.collect();
        return item;
    }

    private static InMediaCommandDescriptors readCommandList(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        InMediaCommandDescriptors commandlist = new InMediaCommandDescriptors();
        xmlparser.nextTag();
        if(xmlparser.getEventType() == 2)
        {
            do {
                InMediaCommandDescriptor inmediacommanddescriptor = readCommand(xmlparser);
                commandlist.addDescriptor(inmediacommanddescriptor);
            } while(xmlparser.nextTag() == 2);
        }
        return commandlist;
    }

    private static InMediaCommandDescriptor readCommand(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // The four attribute values are passed positionally to the constructor. At most one
        // segment is read before the parameter list.
        InMediaCommandDescriptor inmediacommanddescriptor = new InMediaCommandDescriptor(xmlparser.getAttributeValue("http://www.talnoro.com", "key"), xmlparser.getAttributeValue("http://www.talnoro.com", "name"), xmlparser.getAttributeValue("http://www.talnoro.com", "desc"), xmlparser.getAttributeValue("http://www.talnoro.com", "type"));
        xmlparser.nextTag();
        if(xmlparser.getEventType() == 2)
        {
            SegmentDescriptor segment = readSegment(xmlparser);
            inmediacommanddescriptor.setSegment(segment);
            xmlparser.nextTag();
        }
        if(xmlparser.getEventType() == 2)
        {
            do {
                Parameter namevaluepair = readParam(xmlparser);
                inmediacommanddescriptor.addParam(namevaluepair);
            } while(xmlparser.nextTag() == 2);
        }
        MemoryUtil.collect();
        return inmediacommanddescriptor;
    }

    private static SegmentsDescriptor readSegmentList(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // A missing units attribute is passed through as null.
        SegmentsDescriptor segmentlist = new SegmentsDescriptor(xmlparser.getAttributeValue("http://www.talnoro.com", "units"));
        xmlparser.nextTag();
        if(xmlparser.getEventType() == 2)
        {
            do {
                SegmentDescriptor segment = readSegment(xmlparser);
                segmentlist.addSegment(segment);
                int i = xmlparser.next();
                if(i == 4)
                    i = xmlparser.next();
                if(i != 2)
                    break;
            } while(true);
        }
        return segmentlist;
    }

    private static SegmentDescriptor readSegment(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Start and end are required and are looked up in the talnoro namespace. A missing or
        // non-numeric value throws NumberFormatException.
        long l = Long.parseLong(xmlparser.getAttributeValue("http://www.talnoro.com", "start"));
        long l1 = Long.parseLong(xmlparser.getAttributeValue("http://www.talnoro.com", "end"));
        String s = xmlparser.getAttributeValue("http://www.talnoro.com", "name");
        xmlparser.nextTag();
        SegmentDescriptor segment = new SegmentDescriptor(l, l1, s);
        MemoryUtil.collect();
        return segment;
    }

    /**
     * Title, description, guid and publication date are read by position. An empty or absent date
     * yields null instead of a parse attempt.
     */
    private static MediaItem readMediaItem(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.nextText();
        xmlparser.nextTag();
        String s1 = xmlparser.nextText();
        xmlparser.nextTag();
        String s2 = xmlparser.nextText();
        xmlparser.nextTag();
        String s3 = xmlparser.nextText();
        xmlparser.nextTag();
        Date date = null;
        if(s3 != null && !s3.equals(""))
            date = GeneralUtils.parseDate(s3);
        // The sync date element is optional and detected by name. When it is absent, the current
        // element is treated as the enclosure.
        String s4 = xmlparser.getName();
        Date date1 = null;
        if(s4.equals("syncDate"))
        {
            String s5 = xmlparser.nextText();
            xmlparser.nextTag();
            if(s5 != null && !s5.equals(""))
                date1 = GeneralUtils.parseDate(s5);
        }
        String s6 = xmlparser.getAttributeValue("", "url");
        String s7 = xmlparser.getAttributeValue("", "type");
        // Url, type and length are taken from the enclosure's attributes. Length is required, and
        // a missing or non-numeric value throws NumberFormatException.
        int i = Integer.parseInt(xmlparser.getAttributeValue("", "length"));
        xmlparser.nextTag();
        String s8 = xmlparser.nextText();
        xmlparser.nextTag();
        // Duration text is required and must parse as a long.
        long l = Long.parseLong(xmlparser.nextText());
        xmlparser.nextTag();
        MediaItem mediaentry = new MediaItem();
        mediaentry.setUid(s2);
        mediaentry.setName(s);
        mediaentry.setDescription(s1);
        mediaentry.setCreated(date);
        mediaentry.setModified(date1);
        mediaentry.setType(s7);
        mediaentry.setUrl(s6);
        mediaentry.setPriority(i);
        mediaentry.setFileSize(l);
        mediaentry.setIconUrl(s8);
        MemoryUtil.collect();
        return mediaentry;
    }

    /**
     * Categories nest recursively. Every child must be a cat, channel or item element, and
     * anything else aborts the whole parse with an IOException naming the tag.
     */
    private static Directory readCategory(KXmlParser xmlparser) throws XmlPullParserException, IOException
    {
        String s = xmlparser.getAttributeValue("", "guid");
        String s1 = xmlparser.getAttributeValue("", "name");
        String s2 = xmlparser.getAttributeValue("", "desc");
        String s3 = xmlparser.getAttributeValue("", "icon");
        String s5 = xmlparser.getAttributeValue("", "new-items");
        // An absent new-items attribute means 0. A present but non-numeric value throws
        // NumberFormatException.
        int i = 0;
        if(s5 != null)
            i = Integer.parseInt(s5);
        String s6 = xmlparser.getAttributeValue("", "fetched");
        // Only the exact string "true" sets the flag. Absent, "TRUE" or any other value leaves it
        // false.
        boolean flag = false;
        if(s6 != null && s6.equals("true"))
            flag = true;
        xmlparser.nextTag();
        Directory category = new Directory();
        category.setUid(s);
        category.setName(s1);
        category.setDescription(s2);
        category.setIconUrl(s3);
        category.setNewItems(i);
        category.setFetched(flag);
        if(xmlparser.getEventType() == 2)
        {
            do {
                if(xmlparser.getName().equals("cat"))
                {
                    Directory category1 = readCategory(xmlparser);
                    category.addSubdirectory(category1);
                } else
                if(xmlparser.getName().equals("channel"))
                {
                    Playlist mediachannel = readMediaChannel(xmlparser);
                    category.addPlaylist(mediachannel);
                } else
                if(xmlparser.getName().equals("item"))
                {
                    // Only the media entry of a nested item is kept. Its status, segments and
                    // commands are dropped.
                    Item2 item = readItem(xmlparser);
                    MediaItem mediaentry = item.getMediaEntry();
                    category.addMedia(mediaentry);
                } else
                {
                    throw new IOException((new StringBuffer()).append("expected cat or item and found start tag ").append(xmlparser.getName()).toString());
                }
            } while(xmlparser.nextTag() == 2);
        }
        MemoryUtil.collect();
        return category;
    }

    private static Playlist readMediaChannel(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        Playlist mediachannel = new Playlist();
        xmlparser.nextTag();
        String s = xmlparser.nextText();
        xmlparser.nextTag();
        String s1 = xmlparser.nextText();
        xmlparser.nextTag();
        String s2 = xmlparser.nextText();
        xmlparser.nextTag();
        Date date = GeneralUtils.parseDate(xmlparser.nextText());
        xmlparser.nextTag();
        String s3 = xmlparser.nextText();
        xmlparser.nextTag();
        String s4 = xmlparser.nextText();
        xmlparser.nextTag();
        mediachannel.setName(s);
        mediachannel.setTitle(s1);
        mediachannel.setDescription(s2);
        mediachannel.setLastUpdated(date);
        mediachannel.setIconUrl(s3);
        mediachannel.setUid(s4);
        MemoryUtil.collect();
        return mediachannel;
    }

    private static InteractionData readInteractions(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.nextTag();
        UserActionList actionlist = readActions(xmlparser);
        xmlparser.nextTag();
        CommandList commandqueue = readUserCommands(xmlparser);
        xmlparser.nextTag();
        InteractionData interactiondata = new InteractionData(actionlist, commandqueue);
        return interactiondata;
    }

    private static AccountRecord readAccount(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.nextTag();
        AccountList contactlist = readContacts(xmlparser);
        xmlparser.nextTag();
        AccountRecord account = new AccountRecord(contactlist);
        return account;
    }

    private static AccountList readContacts(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.nextTag();
        AccountList contactlist = new AccountList();
        if(xmlparser.getEventType() == 2)
        {
            do {
                Account contact = readContact(xmlparser);
                contactlist.add(contact);
                int i = xmlparser.next();
                if(i == 4)
                    i = xmlparser.next();
                if(i != 2)
                    break;
            } while(true);
        }
        return contactlist;
    }

    private static CommandList readUserCommands(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.nextTag();
        CommandList commandqueue = new CommandList();
        if(xmlparser.getEventType() == 2)
        {
            do {
                UserCommand command = readUserCommand(xmlparser);
                commandqueue.addCommand(command);
                int i = xmlparser.next();
                if(i == 4)
                    i = xmlparser.next();
                if(i != 2)
                    break;
            } while(true);
        }
        return commandqueue;
    }

    private static UserCommand readUserCommand(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.getAttributeValue("", "type");
        xmlparser.nextTag();
        UserCommand command = new UserCommand(s);
        if(xmlparser.getEventType() == 2)
        {
            do {
                Parameter namevaluepair = readParam(xmlparser);
                command.addParam(namevaluepair);
                int i = xmlparser.next();
                if(i == 4)
                    i = xmlparser.next();
                if(i != 2)
                    break;
            } while(true);
        }
        MemoryUtil.collect();
        return command;
    }

    private static UserActionList readActions(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.nextTag();
        UserActionList actionlist = new UserActionList();
        if(xmlparser.getEventType() == 2)
        {
            do {
                UserAction action = readAction(xmlparser);
                actionlist.addAction(action);
                int i = xmlparser.next();
                if(i == 4)
                    i = xmlparser.next();
                if(i != 2)
                    break;
            } while(true);
        }
        return actionlist;
    }

    private static UserAction readAction(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.getAttributeValue("", "type");
        // Time is required and must parse as a long, so an action without it aborts the parse.
        long l = Long.parseLong(xmlparser.getAttributeValue("", "time"));
        xmlparser.nextTag();
        UserAction action = new UserAction(s, l);
        if(xmlparser.getEventType() == 2)
        {
            do {
                Parameter namevaluepair = readParam(xmlparser);
                action.addParam(namevaluepair);
                int i = xmlparser.next();
                if(i == 4)
                    i = xmlparser.next();
                if(i != 2)
                    break;
            } while(true);
        }
        MemoryUtil.collect();
        return action;
    }

    private static Account readContact(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.getAttributeValue("", "user-id");
        xmlparser.nextTag();
        return new Account(s);
    }

    private static Parameter readParam(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.getAttributeValue("", "name");
        String s1 = xmlparser.getAttributeValue("", "value");
        xmlparser.nextTag();
        return new Parameter(s, s1);
    }

    /**
     * Writes a single self-closing mbr element with no XML declaration. Attribute order matches
     * the constructor order used by readSyncStatus.
     */
    public static String syncStatusToXml(StorageRecord syncstatus)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String as[] = {
            "mbox", "intinf", "medg", "sets", "accnt", "itmstats"
        };
        String as1[] = {
            syncstatus.getListData(), syncstatus.getInteractionData(), syncstatus.getMediaGuide(), syncstatus.getSettings(), syncstatus.getAccount(), syncstatus.getHashtable()
        };
        stringbuffer.append(openTagWithAttributes(new StringBuffer("mbr"), as, as1, false));
        MemoryUtil.collect();
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * The flag prepends the XML declaration, for use only when this is the whole document.
     */
    public static String interactionsToXml(InteractionData interactiondata, boolean flag)
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(flag)
            stringbuffer.append(xmlHeader);
        stringbuffer.append(openNamespacedTag(ibTag("int-inf"), true, "http://www.talnoro.com", "ib"));
        stringbuffer.append(actionsToXml(interactiondata.getActionList()));
        stringbuffer.append(userCommandsToXml(interactiondata.getCommandList()));
        stringbuffer.append(closeTag(ibTag("int-inf")));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * Element names do not match the fields they carry. Pairing is by position and must mirror
     * readChannel: key, title, image URL, timestamp, category, then description.
     */
    private static String channelToXml(Channel channel)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = channel.itemCount();
        stringbuffer.append(openNamespacedTag(new StringBuffer("channel"), true, "", "ib"));
        stringbuffer.append(textElement("title", channel.getKey()));
        stringbuffer.append(textElement("link", channel.getTitle()));
        stringbuffer.append(textElement("description", channel.getImageUrl()));
        // A missing timestamp is written as the epoch, so formatDate always gets a date and the
        // element is always present.
        Date date = channel.getTimestamp();
        if(date == null)
            date = new Date(0L);
        stringbuffer.append(textElement("lastBuildDate", GeneralUtils.formatDate(date, "")));
        stringbuffer.append(namespacedTextElement(ibTag("icon"), channel.getCategory(), "ib", "http://www.talnoro.com"));
        stringbuffer.append(namespacedTextElement(ibTag("guid"), channel.getDescription(), "ib", "http://www.talnoro.com"));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                Item2 item = channel.getItem(j);
                stringbuffer.append(itemToXml(item));
            }

        }
        stringbuffer.append(closeTag("channel"));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * New-items and fetched are written as text that readCategory turns back into an int and a
     * boolean. A category with no children is written self-closing and gets no close tag.
     */
    public static String categoryToXml(Directory category)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = category.getSubdirectoryCount();
        int j = category.getPlaylistCount();
        int k = category.getMediaCount();
        String as[] = {
            "guid", "name", "desc", "icon", "new-items", "fetched"
        };
        String as1[] = {
            category.getUid(), category.getName(), category.getDescription(), category.getIconUrl(), String.valueOf(category.getNewItems()), String.valueOf(category.isFetched())
        };
        // The same sum decides self-closing here and the close tag at the end, so the two tests
        // must stay in step.
        stringbuffer.append(openTagWithAttributes(ibTag("cat"), as, as1, i + j + k > 0, "http://www.talnoro.com", "ib"));
        if(i > 0)
        {
            for(int l = 0; l < i; l++)
            {
                Directory category1 = category.getSubdirectory(l);
                stringbuffer.append(categoryToXml(category1));
            }

        }
        if(j > 0)
        {
            for(int i1 = 0; i1 < j; i1++)
            {
                Playlist mediachannel = category.getPlaylist(i1);
                stringbuffer.append(mediaChannelToXml(mediachannel));
            }

        }
        if(k > 0)
        {
            for(int j1 = 0; j1 < k; j1++)
            {
                MediaItem mediaentry = category.getMedia(j1);
                stringbuffer.append(openTag(ibTag("item"), true));
                stringbuffer.append(mediaEntryToXml(mediaentry));
                stringbuffer.append(closeTag(ibTag("item")));
            }

        }
        if(k + j + i > 0)
            stringbuffer.append(closeTag(ibTag("cat")));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * Segments and commands are written after the status, in the order readItem expects them.
     */
    private static String itemToXml(Item2 item)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(openTag("item", true));
        stringbuffer.append(mediaEntryToXml(item.getMediaEntry()));
        stringbuffer.append(namespacedTextElement(ibTag("status"), String.valueOf(item.getFlags()), "ib", "http://www.talnoro.com"));
        stringbuffer.append(segmentListToXml(item.getSegments()));
        stringbuffer.append(commandListToXml(item.getCommands()));
        stringbuffer.append(closeTag("item"));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * Channels are written in vector order, and an empty vector still yields an rss root with no
     * children. An empty namespace argument means no xmlns declaration on the root.
     */
    public static String rssToXml(Vector vector)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = vector.size();
        stringbuffer.append(openNamespacedTag(new StringBuffer("rss"), true, "", "ib"));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                Channel channel = (Channel)vector.elementAt(j);
                stringbuffer.append(channelToXml(channel));
            }

        }
        stringbuffer.append(closeTag("rss"));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * A null queue and an empty queue both produce a self-closing element, and a close tag is
     * added only after children.
     */
    private static StringBuffer userCommandsToXml(CommandList commandqueue)
    {
        if(commandqueue == null)
            return openTag(ibTag("user-cmds"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int i = commandqueue.getCommandCount();
        stringbuffer.append(openTag(ibTag("user-cmds"), i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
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
        String as[] = {
            "type"
        };
        String as1[] = {
            command.getName()
        };
        int i = command.getParamCount();
        stringbuffer.append(openTagWithAttributes(ibTag("user-cmd"), as, as1, i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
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
        String as[] = {
            "name", "value"
        };
        String as1[] = {
            namevaluepair.getName(), namevaluepair.getValue()
        };
        stringbuffer.append(openTagWithAttributes(ibTag("param"), as, as1, false));
        return stringbuffer;
    }

    /**
     * A null list is written like an empty one, as a self-closing element.
     */
    private static StringBuffer actionsToXml(UserActionList actionlist)
    {
        if(actionlist == null)
            return openTag(ibTag("acts"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int i = actionlist.getActionCount();
        stringbuffer.append(openTag(ibTag("acts"), i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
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
        String as[] = {
            "type", "time"
        };
        String as1[] = {
            action.getName(), String.valueOf(action.getTimestamp())
        };
        int i = action.getParamCount();
        stringbuffer.append(openTagWithAttributes(ibTag("act"), as, as1, i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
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
        int i = commandlist.getDescriptorCount();
        stringbuffer.append(openNamespacedTag(ibTag("cmd-des"), i > 0, "http://www.talnoro.com", "ib"));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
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
        String as[] = {
            "ib:key", "ib:name", "ib:desc", "ib:type"
        };
        // Values pair by position with key, name, desc and type, the same attribute names
        // readCommand looks up in the talnoro namespace.
        String as1[] = {
            inmediacommanddescriptor.getKey(), inmediacommanddescriptor.getName(), inmediacommanddescriptor.getDescription(), inmediacommanddescriptor.getCommand()
        };
        // The cmd element is always opened with a body because the close tag below is
        // unconditional.
        stringbuffer.append(openTagWithAttributes(ibTag("cmd"), as, as1, true));
        stringbuffer.append(segmentToXml(inmediacommanddescriptor.getSegment()));
        // Parameters follow the segment slot, at indexes 1 up to getParamCount(). A count of 0
        // writes none.
        int i = inmediacommanddescriptor.getParamCount();
        if(i > 0)
        {
            for(int j = 1; j <= i; j++)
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
        String as[] = {
            "ib:units"
        };
        String as1[] = {
            segmentlist.getUnits()
        };
        int i = segmentlist.getSegmentCount();
        StringBuffer stringbuffer1 = ibTag("seg-des");
        stringbuffer.append(openTagWithAttributes(stringbuffer1, as, as1, i > 0, "http://www.talnoro.com", "ib"));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                SegmentDescriptor segment = segmentlist.getSegment(j);
                stringbuffer.append(segmentToXml(segment));
            }

            stringbuffer.append(closeTag(stringbuffer1));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer segmentToXml(SegmentDescriptor segment)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String as[] = {
            "ib:name", "ib:start", "ib:end"
        };
        String as1[] = {
            segment.getName(), String.valueOf(segment.getStart()), String.valueOf(segment.getEnd())
        };
        stringbuffer.append(openTagWithAttributes(ibTag("seg"), as, as1, false));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer mediaChannelToXml(Playlist mediachannel)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(openNamespacedTag(new StringBuffer("channel"), true, "http://www.talnoro.com", "ib"));
        stringbuffer.append(textElement("title", mediachannel.getName()));
        stringbuffer.append(textElement("link", mediachannel.getTitle()));
        stringbuffer.append(textElement("description", mediachannel.getDescription()));
        // A missing build date is written as the epoch so the element is never dropped.
        Date date = mediachannel.getLastUpdated();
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
        stringbuffer.append(textElement("title", mediaentry.getName()));
        stringbuffer.append(textElement("description", mediaentry.getDescription()));
        stringbuffer.append(textElement("guid", mediaentry.getUid()));
        // A null date becomes an empty element instead of being omitted, which keeps later
        // elements in their positions.
        stringbuffer.append(textElement(new StringBuffer("pubDate"), mediaentry.getCreated() != null ? GeneralUtils.formatDate(mediaentry.getCreated(), "") : null));
        stringbuffer.append(textElement(new StringBuffer("syncDate"), mediaentry.getModified() != null ? GeneralUtils.formatDate(mediaentry.getModified(), "") : null));
        String as[] = {
            "url", "type", "length"
        };
        String as1[] = {
            mediaentry.getUrl(), mediaentry.getType(), String.valueOf(mediaentry.getPriority())
        };
        // Icon and duration are written inside the enclosure, and the enclosure is closed only
        // after them.
        stringbuffer.append(openTagWithAttributes(new StringBuffer("enclosure"), as, as1, true));
        stringbuffer.append(namespacedTextElement(ibTag("icon"), mediaentry.getIconUrl(), "ib", "http://www.talnoro.com"));
        stringbuffer.append(namespacedTextElement(ibTag("duration"), String.valueOf(mediaentry.getFileSize()), "ib", "http://www.talnoro.com"));
        stringbuffer.append(closeTag("enclosure"));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer textElement(String s, String s1)
    {
        return textElement(new StringBuffer(s), s1);
    }

    /**
     * A null value becomes an empty element, so the element is always present for position-based
     * readers.
     */
    private static StringBuffer textElement(StringBuffer stringbuffer, String s)
    {
        if(s == null)
            s = "";
        return new StringBuffer().append("<").append(stringbuffer).append(">").append(escapeXml(s)).append("</").append(stringbuffer).append(">");
    }

    /**
     * Each element declares its own prefix, so it stays well-formed even when no ancestor declares
     * ib.
     */
    private static StringBuffer namespacedTextElement(StringBuffer stringbuffer, String s, String s1, String s2)
    {
        if(s == null)
            s = "";
        return new StringBuffer().append("<").append(stringbuffer).append(" xmlns:").append(s1).append("=\"").append(s2).append("\">").append(escapeXml(s)).append("</").append(stringbuffer).append(">");
    }

    private static StringBuffer ibTag(String s)
    {
        return prefixedName("ib", s);
    }

    private static StringBuffer prefixedName(String s, String s1)
    {
        return (new StringBuffer(s)).append(":").append(s1);
    }

    private static StringBuffer openTag(String s, boolean flag)
    {
        return openTag(new StringBuffer(s), flag);
    }

    private static StringBuffer openTag(StringBuffer stringbuffer, boolean flag)
    {
        return openNamespacedTag(stringbuffer, flag, null, null);
    }

    /**
     * A null or empty namespace writes no xmlns declaration. With a namespace, the prefix is bound
     * on this element only.
     */
    private static StringBuffer openNamespacedTag(StringBuffer stringbuffer, boolean flag, String s, String s1)
    {
        StringBuffer stringbuffer1 = new StringBuffer();
        if(s == null || s.equals(""))
            return flag ? new StringBuffer().append("<").append(stringbuffer).append(">") : new StringBuffer().append("<").append(stringbuffer).append("/>");
        stringbuffer1.append("xmlns:").append(s1).append("='").append(s).append("'");
        return flag ? new StringBuffer("<").append(stringbuffer).append(" ").append(stringbuffer1).append(">") : new StringBuffer().append("<").append(stringbuffer).append(" ").append(stringbuffer1).append(" />");
    }

    private static StringBuffer openTagWithAttributes(StringBuffer stringbuffer, String as[], String as1[], boolean flag)
    {
        return openTagWithAttributes(stringbuffer, as, as1, flag, null, null);
    }

    private static StringBuffer openTagWithAttributes(StringBuffer stringbuffer, String as[], String as1[], boolean flag, String s, String s1)
    {
        StringBuffer stringbuffer1 = new StringBuffer();
        if(s != null)
            stringbuffer1 = new StringBuffer().append("xmlns:").append(s1).append("='").append(s).append("' ");
        // The initial capacity is only a sizing hint and the buffer grows as needed. For example,
        // tag "ib:seg" (6 chars) with 3 values gives 6 + 6*3*6 = 114.
        StringBuffer stringbuffer2 = new StringBuffer(stringbuffer.length() + stringbuffer.length() * as1.length * 6);
        stringbuffer2.append("<").append(stringbuffer).append(" ").append(stringbuffer1);
        // Names and values pair by index, so both arrays must be the same length and in the same
        // order. The loop is bounded by the values array, so an extra name is ignored and a
        // missing one throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < as1.length; i++)
            if(i == 0)
                stringbuffer2.append(as[i]).append("='").append(escapeXml(as1[i])).append("'");
            else
                stringbuffer2.append(" ").append(as[i]).append("='").append(escapeXml(as1[i])).append("'");

        // With flag false the tag is self-closing. Callers append a matching close tag only when
        // they passed true, and doing otherwise produces unbalanced XML.
        if(flag)
            stringbuffer2.append(">");
        else
            stringbuffer2.append("/>");
        return stringbuffer2;
    }

    /**
     * Null becomes empty. The five XML special characters are replaced by entities, for example
     * "a<b" becomes "a&lt;b". Both quote kinds are escaped because the same routine serves text
     * and single-quoted attributes.
     */
    private static StringBuffer escapeXml(String s)
    {
        if(s == null)
            return new StringBuffer("");
        // The 20 extra chars are headroom for a few entity expansions before the buffer has to
        // grow.
        StringBuffer stringbuffer = new StringBuffer(s.length() + 20);
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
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

    private static StringBuffer closeTag(String s)
    {
        return closeTag(new StringBuffer(s));
    }

    private static StringBuffer closeTag(StringBuffer stringbuffer)
    {
        return new StringBuffer().append("</").append(stringbuffer).append(">");
    }

    /**
     * The flag prepends the XML declaration. The accnt root carries no namespace.
     */
    public static String accountToXml(AccountRecord account, boolean flag)
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(flag)
            stringbuffer.append(xmlHeader);
        stringbuffer.append(openNamespacedTag(new StringBuffer("accnt"), true, null, null));
        stringbuffer.append(contactListToXml(account.getAccountList()));
        stringbuffer.append(closeTag(new StringBuffer("accnt")));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * A null or empty contact list gives a self-closing cnts element, and cnts is closed only when
     * contacts were written.
     */
    private static StringBuffer contactListToXml(AccountList contactlist)
    {
        if(contactlist == null)
            return openTag(new StringBuffer("cnts"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int i = contactlist.getAccountCount();
        stringbuffer.append(openTag(new StringBuffer("cnts"), i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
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
        String as[] = {
            "user-id"
        };
        String as1[] = {
            contact.getName()
        };
        stringbuffer.append(openTagWithAttributes(new StringBuffer("cnt"), as, as1, false));
        MemoryUtil.collect();
        return stringbuffer;
    }
}
