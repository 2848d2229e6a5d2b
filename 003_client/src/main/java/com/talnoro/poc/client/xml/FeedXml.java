package com.talnoro.poc.client.xml;

import com.talnoro.poc.client.account.Account;
import com.talnoro.poc.client.account.Contact;
import com.talnoro.poc.client.account.ContactList;
import com.talnoro.poc.client.interaction.Action;
import com.talnoro.poc.client.interaction.ActionList;
import com.talnoro.poc.client.interaction.UserCommand;
import com.talnoro.poc.client.interaction.CommandList;
import com.talnoro.poc.client.interaction.CommandQueue;
import com.talnoro.poc.client.interaction.InMediaCommandDescriptor;
import com.talnoro.poc.client.interaction.InteractionData;
import com.talnoro.poc.client.interaction.NameValuePair;
import com.talnoro.poc.client.interaction.Segment;
import com.talnoro.poc.client.interaction.SegmentList;
import com.talnoro.poc.client.mbin.Channel;
import com.talnoro.poc.client.mbin.MediaBinItem;
import com.talnoro.poc.client.media_directory.Category;
import com.talnoro.poc.client.media_directory.MediaChannel;
import com.talnoro.poc.client.media_directory.MediaEntry;
import com.talnoro.poc.client.storage.SyncStatus;
import com.talnoro.poc.client.util.UrlUtil;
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
    public static SyncStatus parseSyncStatus(String s) throws IOException, XmlPullParserException
    {
        return readSyncStatus(XmlParser.parse(s));
    }

    public static Category parseCategory(String s) throws IOException, XmlPullParserException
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

    public static Account parseAccount(String s) throws IOException, XmlPullParserException
    {
        return readAccount(XmlParser.parse(s));
    }

    public static Vector parseChannels(String s) throws IOException, XmlPullParserException
    {
        KXmlParser xmlparser = XmlParser.parse(s);
        MemoryUtil.collect();
        return readChannels(xmlparser);
    }

    private static SyncStatus readSyncStatus(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // All six attributes are optional and passed through as null when absent. The order
        // matches the names in syncStatusToXml.
        SyncStatus syncstatus = new SyncStatus(xmlparser.getAttributeValue("", "mbox"), xmlparser.getAttributeValue("", "intinf"), xmlparser.getAttributeValue("", "medg"), xmlparser.getAttributeValue("", "sets"), xmlparser.getAttributeValue("", "accnt"), xmlparser.getAttributeValue("", "itmstats"));
        xmlparser.f();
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
        xmlparser.f();
        String s = xmlparser.g();
        xmlparser.f();
        String s1 = xmlparser.g();
        xmlparser.f();
        String s2 = xmlparser.g();
        xmlparser.f();
        Date date = UrlUtil.parseDate(xmlparser.g());
        xmlparser.f();
        String s3 = xmlparser.g();
        xmlparser.f();
        String s4 = xmlparser.g();
        xmlparser.f();
        channel.setKey(s);
        channel.setTitle(s1);
        channel.setImageUrl(s2);
        channel.setTimestamp(date);
        channel.setDescription(s4);
        channel.setCategory(s3);
        if(xmlparser.d() == 2)
        {
            do {
                MediaBinItem item = readItem(xmlparser);
                channel.addItem(item);
            } while(xmlparser.f() == 2);
        }
        MemoryUtil.collect();
        return channel;
    }

    private static Vector readChannels(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        Vector vector = new Vector();
        xmlparser.f();
        if(xmlparser.d() == 2)
        {
            do {
                Channel channel = readChannel(xmlparser);
                vector.addElement(channel);
            } while(xmlparser.f() == 2);
        }
        return vector;
    }

    /**
     * The media entry comes first and is required. Status, seg-des and cmd-des are each optional
     * but must appear in that order, and each is recognised only in the talnoro namespace.
     */
    private static MediaBinItem readItem(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.f();
        MediaEntry mediaentry = readMediaItem(xmlparser);
        xmlparser.f();
        // A missing status element leaves the status at 0. Non-numeric status text throws
        // NumberFormatException.
        int i = 0;
        if(xmlparser.c().equals("status") && xmlparser.b().equals("http://www.talnoro.com"))
        {
            String s = xmlparser.g();
            i = Integer.parseInt(s);
            xmlparser.f();
        }
        // Segments and commands stay null when their elements are absent.
        SegmentList segmentlist = null;
        if(xmlparser.c().equals("seg-des") && xmlparser.b().equals("http://www.talnoro.com"))
        {
            segmentlist = readSegmentList(xmlparser);
            xmlparser.f();
        }
        CommandList commandlist = null;
        if(xmlparser.c().equals("cmd-des") && xmlparser.b().equals("http://www.talnoro.com"))
        {
            commandlist = readCommandList(xmlparser);
            xmlparser.f();
        }
        MediaBinItem item = new MediaBinItem(mediaentry, segmentlist, commandlist);
        item.setStatus(i);
        MemoryUtil.collect();
        return item;
    }

    private static CommandList readCommandList(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        CommandList commandlist = new CommandList();
        xmlparser.f();
        if(xmlparser.d() == 2)
        {
            do {
                InMediaCommandDescriptor inmediacommanddescriptor = readCommand(xmlparser);
                commandlist.add(inmediacommanddescriptor);
            } while(xmlparser.f() == 2);
        }
        return commandlist;
    }

    private static InMediaCommandDescriptor readCommand(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // The four attribute values are passed positionally to the constructor. At most one
        // segment is read before the parameter list.
        InMediaCommandDescriptor inmediacommanddescriptor = new InMediaCommandDescriptor(xmlparser.getAttributeValue("http://www.talnoro.com", "key"), xmlparser.getAttributeValue("http://www.talnoro.com", "name"), xmlparser.getAttributeValue("http://www.talnoro.com", "desc"), xmlparser.getAttributeValue("http://www.talnoro.com", "type"));
        xmlparser.f();
        if(xmlparser.d() == 2)
        {
            Segment segment = readSegment(xmlparser);
            inmediacommanddescriptor.setSegment(segment);
            xmlparser.f();
        }
        if(xmlparser.d() == 2)
        {
            do {
                NameValuePair namevaluepair = readParam(xmlparser);
                inmediacommanddescriptor.addPair(namevaluepair);
            } while(xmlparser.f() == 2);
        }
        MemoryUtil.collect();
        return inmediacommanddescriptor;
    }

    private static SegmentList readSegmentList(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // A missing units attribute is passed through as null.
        SegmentList segmentlist = new SegmentList(xmlparser.getAttributeValue("http://www.talnoro.com", "units"));
        xmlparser.f();
        if(xmlparser.d() == 2)
        {
            do {
                Segment segment = readSegment(xmlparser);
                segmentlist.add(segment);
                int i = xmlparser.e();
                if(i == 4)
                    i = xmlparser.e();
                if(i != 2)
                    break;
            } while(true);
        }
        return segmentlist;
    }

    private static Segment readSegment(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        // Start and end are required and are looked up in the talnoro namespace. A missing or
        // non-numeric value throws NumberFormatException.
        long l = Long.parseLong(xmlparser.getAttributeValue("http://www.talnoro.com", "start"));
        long l1 = Long.parseLong(xmlparser.getAttributeValue("http://www.talnoro.com", "end"));
        String s = xmlparser.getAttributeValue("http://www.talnoro.com", "name");
        xmlparser.f();
        Segment segment = new Segment(l, l1, s);
        MemoryUtil.collect();
        return segment;
    }

    /**
     * Guid, title, description and publication date are read by position. An empty or absent date
     * yields null instead of a parse attempt.
     */
    private static MediaEntry readMediaItem(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.g();
        xmlparser.f();
        String s1 = xmlparser.g();
        xmlparser.f();
        String s2 = xmlparser.g();
        xmlparser.f();
        String s3 = xmlparser.g();
        xmlparser.f();
        Date date = null;
        if(s3 != null && !s3.equals(""))
            date = UrlUtil.parseDate(s3);
        // The sync date element is optional and detected by name. When it is absent, the current
        // element is treated as the enclosure.
        String s4 = xmlparser.c();
        Date date1 = null;
        if(s4.equals("syncDate"))
        {
            String s5 = xmlparser.g();
            xmlparser.f();
            if(s5 != null && !s5.equals(""))
                date1 = UrlUtil.parseDate(s5);
        }
        String s6 = xmlparser.getAttributeValue("", "url");
        String s7 = xmlparser.getAttributeValue("", "type");
        // Url, type and length are taken from the enclosure's attributes. Length is required, and
        // a missing or non-numeric value throws NumberFormatException.
        int i = Integer.parseInt(xmlparser.getAttributeValue("", "length"));
        xmlparser.f();
        String s8 = xmlparser.g();
        xmlparser.f();
        // Duration text is required and must parse as a long.
        long l = Long.parseLong(xmlparser.g());
        xmlparser.f();
        MediaEntry mediaentry = new MediaEntry();
        mediaentry.setGuid(s);
        mediaentry.setTitle(s1);
        mediaentry.setDescription(s2);
        mediaentry.setPubDate(date);
        mediaentry.setSyncDate(date1);
        mediaentry.setType(s7);
        mediaentry.setUrl(s6);
        mediaentry.setLength(i);
        mediaentry.setDuration(l);
        mediaentry.setIcon(s8);
        MemoryUtil.collect();
        return mediaentry;
    }

    /**
     * Categories nest recursively. Every child must be a cat, channel or item element, and
     * anything else aborts the whole parse with an IOException naming the tag.
     */
    private static Category readCategory(KXmlParser xmlparser) throws XmlPullParserException, IOException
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
        xmlparser.f();
        Category category = new Category();
        category.setGuid(s);
        category.setName(s1);
        category.setDescription(s2);
        category.setIcon(s3);
        category.setNewItems(i);
        category.setFetched(flag);
        if(xmlparser.d() == 2)
        {
            do {
                if(xmlparser.c().equals("cat"))
                {
                    Category category1 = readCategory(xmlparser);
                    category.addCategory(category1);
                } else
                if(xmlparser.c().equals("channel"))
                {
                    MediaChannel mediachannel = readMediaChannel(xmlparser);
                    category.addChannel(mediachannel);
                } else
                if(xmlparser.c().equals("item"))
                {
                    // Only the media entry of a nested item is kept. Its status, segments and
                    // commands are dropped.
                    MediaBinItem item = readItem(xmlparser);
                    MediaEntry mediaentry = item.getEntry();
                    category.addItem(mediaentry);
                } else
                {
                    throw new IOException((new StringBuffer()).append("expected cat or item and found start tag ").append(xmlparser.c()).toString());
                }
            } while(xmlparser.f() == 2);
        }
        MemoryUtil.collect();
        return category;
    }

    private static MediaChannel readMediaChannel(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        MediaChannel mediachannel = new MediaChannel();
        xmlparser.f();
        String s = xmlparser.g();
        xmlparser.f();
        String s1 = xmlparser.g();
        xmlparser.f();
        String s2 = xmlparser.g();
        xmlparser.f();
        Date date = UrlUtil.parseDate(xmlparser.g());
        xmlparser.f();
        String s3 = xmlparser.g();
        xmlparser.f();
        String s4 = xmlparser.g();
        xmlparser.f();
        mediachannel.setLink(s);
        mediachannel.setTitle(s1);
        mediachannel.setDescription(s2);
        mediachannel.setLastBuildDate(date);
        mediachannel.setIcon(s3);
        mediachannel.setGuid(s4);
        MemoryUtil.collect();
        return mediachannel;
    }

    private static InteractionData readInteractions(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.f();
        ActionList actionlist = readActions(xmlparser);
        xmlparser.f();
        CommandQueue commandqueue = readUserCommands(xmlparser);
        xmlparser.f();
        InteractionData interactiondata = new InteractionData(actionlist, commandqueue);
        return interactiondata;
    }

    private static Account readAccount(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.f();
        ContactList contactlist = readContacts(xmlparser);
        xmlparser.f();
        Account account = new Account(contactlist);
        return account;
    }

    private static ContactList readContacts(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.f();
        ContactList contactlist = new ContactList();
        if(xmlparser.d() == 2)
        {
            do {
                Contact contact = readContact(xmlparser);
                contactlist.add(contact);
                int i = xmlparser.e();
                if(i == 4)
                    i = xmlparser.e();
                if(i != 2)
                    break;
            } while(true);
        }
        return contactlist;
    }

    private static CommandQueue readUserCommands(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.f();
        CommandQueue commandqueue = new CommandQueue();
        if(xmlparser.d() == 2)
        {
            do {
                UserCommand command = readUserCommand(xmlparser);
                commandqueue.add(command);
                int i = xmlparser.e();
                if(i == 4)
                    i = xmlparser.e();
                if(i != 2)
                    break;
            } while(true);
        }
        return commandqueue;
    }

    private static UserCommand readUserCommand(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.getAttributeValue("", "type");
        xmlparser.f();
        UserCommand command = new UserCommand(s);
        if(xmlparser.d() == 2)
        {
            do {
                NameValuePair namevaluepair = readParam(xmlparser);
                command.add(namevaluepair);
                int i = xmlparser.e();
                if(i == 4)
                    i = xmlparser.e();
                if(i != 2)
                    break;
            } while(true);
        }
        MemoryUtil.collect();
        return command;
    }

    private static ActionList readActions(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        xmlparser.f();
        ActionList actionlist = new ActionList();
        if(xmlparser.d() == 2)
        {
            do {
                Action action = readAction(xmlparser);
                actionlist.add(action);
                int i = xmlparser.e();
                if(i == 4)
                    i = xmlparser.e();
                if(i != 2)
                    break;
            } while(true);
        }
        return actionlist;
    }

    private static Action readAction(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.getAttributeValue("", "type");
        // Time is required and must parse as a long, so an action without it aborts the parse.
        long l = Long.parseLong(xmlparser.getAttributeValue("", "time"));
        xmlparser.f();
        Action action = new Action(s, l);
        if(xmlparser.d() == 2)
        {
            do {
                NameValuePair namevaluepair = readParam(xmlparser);
                action.add(namevaluepair);
                int i = xmlparser.e();
                if(i == 4)
                    i = xmlparser.e();
                if(i != 2)
                    break;
            } while(true);
        }
        MemoryUtil.collect();
        return action;
    }

    private static Contact readContact(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.getAttributeValue("", "user-id");
        xmlparser.f();
        return new Contact(s);
    }

    private static NameValuePair readParam(KXmlParser xmlparser) throws IOException, XmlPullParserException
    {
        String s = xmlparser.getAttributeValue("", "name");
        String s1 = xmlparser.getAttributeValue("", "value");
        xmlparser.f();
        return new NameValuePair(s, s1);
    }

    /**
     * Writes a single self-closing mbr element with no XML declaration. Attribute order matches
     * the constructor order used by readSyncStatus.
     */
    public static String syncStatusToXml(SyncStatus syncstatus)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String as[] = {
            "mbox", "intinf", "medg", "sets", "accnt", "itmstats"
        };
        String as1[] = {
            syncstatus.getMbox(), syncstatus.getIntinf(), syncstatus.getMedg(), syncstatus.getSets(), syncstatus.getAccnt(), syncstatus.getItmstats()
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
        stringbuffer.append(actionsToXml(interactiondata.getActions()));
        stringbuffer.append(userCommandsToXml(interactiondata.getCommands()));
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
        stringbuffer.append(textElement("lastBuildDate", UrlUtil.formatDate(date, "")));
        stringbuffer.append(namespacedTextElement(ibTag("icon"), channel.getCategory(), "ib", "http://www.talnoro.com"));
        stringbuffer.append(namespacedTextElement(ibTag("guid"), channel.getDescription(), "ib", "http://www.talnoro.com"));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                MediaBinItem item = channel.getItem(j);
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
    public static String categoryToXml(Category category)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = category.getCategoryCount();
        int j = category.getChannelCount();
        int k = category.getItemCount();
        String as[] = {
            "guid", "name", "desc", "icon", "new-items", "fetched"
        };
        String as1[] = {
            category.getGuid(), category.getName(), category.getDescription(), category.getIcon(), String.valueOf(category.getNewItems()), String.valueOf(category.isFetched())
        };
        // The same sum decides self-closing here and the close tag at the end, so the two tests
        // must stay in step.
        stringbuffer.append(openTagWithAttributes(ibTag("cat"), as, as1, i + j + k > 0, "http://www.talnoro.com", "ib"));
        if(i > 0)
        {
            for(int l = 0; l < i; l++)
            {
                Category category1 = category.getCategory(l);
                stringbuffer.append(categoryToXml(category1));
            }

        }
        if(j > 0)
        {
            for(int i1 = 0; i1 < j; i1++)
            {
                MediaChannel mediachannel = category.getChannel(i1);
                stringbuffer.append(openTag(ibTag("channel"), true));
                stringbuffer.append(mediaChannelToXml(mediachannel));
                stringbuffer.append(closeTag(ibTag("channel")));
            }

        }
        if(k > 0)
        {
            for(int j1 = 0; j1 < k; j1++)
            {
                MediaEntry mediaentry = category.getItem(j1);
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
    private static String itemToXml(MediaBinItem item)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(openTag("item", true));
        stringbuffer.append(mediaEntryToXml(item.getEntry()));
        stringbuffer.append(namespacedTextElement(ibTag("status"), String.valueOf(item.getStatus()), "ib", "http://www.talnoro.com"));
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
    private static StringBuffer userCommandsToXml(CommandQueue commandqueue)
    {
        if(commandqueue == null)
            return openTag(ibTag("user-cmds"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int i = commandqueue.size();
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
            command.getType()
        };
        int i = command.paramCount();
        stringbuffer.append(openTagWithAttributes(ibTag("user-cmd"), as, as1, i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                NameValuePair namevaluepair = command.getParam(j);
                stringbuffer.append(paramToXml(namevaluepair));
            }

            stringbuffer.append(closeTag(ibTag("user-cmd")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer paramToXml(NameValuePair namevaluepair)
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
    private static StringBuffer actionsToXml(ActionList actionlist)
    {
        if(actionlist == null)
            return openTag(ibTag("acts"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int i = actionlist.size();
        stringbuffer.append(openTag(ibTag("acts"), i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                Action action = actionlist.getAction(j);
                stringbuffer.append(actionToXml(action));
            }

            stringbuffer.append(closeTag(ibTag("acts")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer actionToXml(Action action)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String as[] = {
            "type", "time"
        };
        String as1[] = {
            action.getType(), String.valueOf(action.getTime())
        };
        int i = action.paramCount();
        stringbuffer.append(openTagWithAttributes(ibTag("act"), as, as1, i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                NameValuePair namevaluepair = action.getParam(j);
                stringbuffer.append(paramToXml(namevaluepair));
            }

            stringbuffer.append(closeTag(ibTag("act")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer commandListToXml(CommandList commandlist)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = commandlist.size();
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
            "key", "name", "desc", "type"
        };
        // Values pair by position with key, name, desc and type, the same attribute names
        // readCommand looks up.
        String as1[] = {
            inmediacommanddescriptor.getKey(), inmediacommanddescriptor.getData(), inmediacommanddescriptor.getCategory(), inmediacommanddescriptor.getComment()
        };
        // The cmd element is always opened with a body because the close tag below is
        // unconditional.
        stringbuffer.append(openTagWithAttributes(ibTag("cmd"), as, as1, true));
        stringbuffer.append(segmentToXml(inmediacommanddescriptor.getSegment()));
        // Parameters are written for indexes 0 up to lastIndex() - 1. A value of 0 or less writes
        // none.
        int i = inmediacommanddescriptor.lastIndex();
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                NameValuePair namevaluepair = inmediacommanddescriptor.getPair(j);
                stringbuffer.append(paramToXml(namevaluepair));
            }

        }
        stringbuffer.append(closeTag(ibTag("cmd")));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer segmentListToXml(SegmentList segmentlist)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String as[] = {
            "units"
        };
        String as1[] = {
            segmentlist.getUnits()
        };
        int i = segmentlist.size();
        StringBuffer stringbuffer1 = ibTag("seg-des");
        stringbuffer.append(openTagWithAttributes(stringbuffer1, as, as1, i > 0, "http://www.talnoro.com", "ib"));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                Segment segment = segmentlist.getSegment(j);
                stringbuffer.append(segmentToXml(segment));
            }

            stringbuffer.append(closeTag(stringbuffer1));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer segmentToXml(Segment segment)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String as[] = {
            "name", "start", "end"
        };
        String as1[] = {
            segment.getName(), String.valueOf(segment.getStart()), String.valueOf(segment.getEnd())
        };
        stringbuffer.append(openTagWithAttributes(ibTag("seg"), as, as1, false));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer mediaChannelToXml(MediaChannel mediachannel)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(openNamespacedTag(new StringBuffer("channel"), true, "http://www.talnoro.com", "ib"));
        stringbuffer.append(textElement("title", mediachannel.getTitle()));
        stringbuffer.append(textElement("link", mediachannel.getLink()));
        stringbuffer.append(textElement("description", mediachannel.getDescription()));
        // A missing build date is written as the epoch so the element is never dropped.
        Date date = mediachannel.getLastBuildDate();
        if(date == null)
            date = new Date(0L);
        stringbuffer.append(textElement("lastBuildDate", UrlUtil.formatDate(date, "")));
        stringbuffer.append(textElement(ibTag("icon"), mediachannel.getIcon()));
        stringbuffer.append(textElement(ibTag("guid"), mediachannel.getGuid()));
        stringbuffer.append(closeTag("channel"));
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer mediaEntryToXml(MediaEntry mediaentry)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(textElement("title", mediaentry.getTitle()));
        stringbuffer.append(textElement("description", mediaentry.getDescription()));
        stringbuffer.append(textElement("guid", mediaentry.getGuid()));
        // A null date becomes an empty element instead of being omitted, which keeps later
        // elements in their positions.
        stringbuffer.append(textElement(new StringBuffer("pubDate"), mediaentry.getPubDate() != null ? UrlUtil.formatDate(mediaentry.getPubDate(), "") : null));
        stringbuffer.append(textElement(new StringBuffer("syncDate"), mediaentry.getSyncDate() != null ? UrlUtil.formatDate(mediaentry.getSyncDate(), "") : null));
        String as[] = {
            "url", "type", "length"
        };
        String as1[] = {
            mediaentry.getUrl(), mediaentry.getType(), String.valueOf(mediaentry.getLength())
        };
        // Icon and duration are written inside the enclosure, and the enclosure is closed only
        // after them.
        stringbuffer.append(openTagWithAttributes(new StringBuffer("enclosure"), as, as1, true));
        stringbuffer.append(namespacedTextElement(ibTag("icon"), mediaentry.getIcon(), "ib", "http://www.talnoro.com"));
        stringbuffer.append(namespacedTextElement(ibTag("duration"), String.valueOf(mediaentry.getDuration()), "ib", "http://www.talnoro.com"));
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
            stringbuffer1 = new StringBuffer().append("xmlns:").append(s1).append("='").append(s).append("'");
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
    public static String accountToXml(Account account, boolean flag)
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(flag)
            stringbuffer.append(xmlHeader);
        stringbuffer.append(openNamespacedTag(new StringBuffer("accnt"), true, null, null));
        stringbuffer.append(contactListToXml(account.getContacts()));
        stringbuffer.append(closeTag(new StringBuffer("accnt")));
        MemoryUtil.collect();
        return stringbuffer.toString();
    }

    /**
     * A null or empty contact list gives a self-closing cnts element, and cnts is closed only when
     * contacts were written.
     */
    private static StringBuffer contactListToXml(ContactList contactlist)
    {
        if(contactlist == null)
            return openTag(new StringBuffer("cnts"), false);
        StringBuffer stringbuffer = new StringBuffer();
        int i = contactlist.size();
        stringbuffer.append(openTag(new StringBuffer("cnts"), i > 0));
        if(i > 0)
        {
            for(int j = 0; j < i; j++)
            {
                Contact contact = contactlist.getContact(j);
                stringbuffer.append(contactToXml(contact));
            }

            stringbuffer.append(closeTag(new StringBuffer("cnts")));
        }
        MemoryUtil.collect();
        return stringbuffer;
    }

    private static StringBuffer contactToXml(Contact contact)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String as[] = {
            "user-id"
        };
        String as1[] = {
            contact.getUserId()
        };
        stringbuffer.append(openTagWithAttributes(new StringBuffer("cnt"), as, as1, false));
        MemoryUtil.collect();
        return stringbuffer;
    }
}
