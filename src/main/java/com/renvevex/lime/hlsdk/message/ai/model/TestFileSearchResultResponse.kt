/*
 * Canned JSON payloads for the AI message models: a file search reply shaped for
 * FileSearchResultResponse, and a summary reply with a single message field. Both are raw strings,
 * so their indentation and line breaks stay in the text. JSON parsers skip that text as
 * whitespace, and backslash escapes reach the parser unchanged.
 */
package com.renvevex.lime.hlsdk.message.ai.model

/**
 * Three pairs parse into a FileSearchResultResponse whose search_term is apex2. Traced through
 * foundFiles, all three c0 entries are added. The first two c1 entries have file_index 1 and 3, so
 * they are added too. The third c1 has file_index -1, so it is skipped, which gives five files.
 * Each thumbnail_url carries the percent-encoded file URL and mime type as query parameters. The
 * text has no dollar sign, so the raw string has no templates and can stay a const val.
 */
const val FILE_SEARCH_RESPONSE = """
        {
        "files": [
            {
                "c0": {
                    "file_name": "apex2.pdf",
                    "mime_type": "application/pdf",
                    "file_ex": 0,
                    "file_url": "https://drive.google.com/uc?id=exampleFileId0001&export=download",
                    "thumbnail_url": "hl-icon://built-in?file_url=https%3A%2F%2Fdrive.google.com%2Fuc%3Fid%3DexampleFileId0001%26export%3Ddownload&mime_type=application%2Fpdf"
                },
                "c1": {
                    "file_name": "Apex Overview Brochure pdf.pdf",
                    "mime_type": "application/pdf",
                    "file_index": 1,
                    "file_url": "https://drive.google.com/uc?id=exampleFileId0002",
                    "thumbnail_url": "hl-icon://built-in?file_url=https%3A%2F%2Fdrive.google.com%2Fuc%3Fid%3DexampleFileId0002%26export%3Ddownload&mime_type=application%2Fpdf"
                }
            },
            {
                "c0": {
                    "file_name": "Apex2 Installation.pdf",
                    "mime_type": "application/pdf",
                    "file_index": 2,
                    "file_url": "https://drive.google.com/uc?id=exampleFileId0003&export=download",
                    "thumbnail_url": "hl-icon://built-in?file_url=https%3A%2F%2Fdrive.google.com%2Fuc%3Fid%3DexampleFileId0003%26export%3Ddownload&mime_type=application%2Fpdf"
                },
                "c1": {
                    "file_name": "Apex2 Secifications.pdf",
                    "mime_type": "application/pdf",
                    "file_index": 3,
                    "file_url": "https://drive.google.com/uc?id=exampleFileId0004&export=download",
                    "thumbnail_url": "hl-icon://built-in?file_url=https%3A%2F%2Fdrive.google.com%2Fuc%3Fid%3DexampleFileId0004%26export%3Ddownload&mime_type=application%2Fpdf"
                }
            },
            {
                "c0": {
                    "file_name": "Apex2Controller.png",
                    "mime_type": "image/png",
                    "file_index": 4,
                    "file_url": "https://drive.google.com/uc?id=exampleFileId0005&export=download",
                    "thumbnail_url": "hl-icon://built-in?file_url=https%3A%2F%2Fdrive.google.com%2Fuc%3Fid%3DexampleFileId0005%26export%3Ddownload&mime_type=image%2Fpng"
                },
                "c1": {
                    "file_name": "",
                    "mime_type": "",
                    "file_index": -1,
                    "file_url": "",
                    "thumbnail_url": ""
                }
            }
        ],
        "search_term": "apex2"
    }
    """

/**
 * The message value is Markdown with bold headings and numbered lists. A raw string keeps
 * backslashes literally, so each \n and \" is a JSON escape rather than a Kotlin one. The JSON
 * parser turns them into real line breaks and quotes.
 */
const val TEST_AI_MESSAGE_SUMMARY_RESPONSE = """
    {"message":"**Part 1: Brief Summary**\n\nThe document titled \"Contoso 92002092 - Apex2 4.0 Installation.pdf\" provides comprehensive instructions for the installation, maintenance, and operation of the Apex2 dispensing controller system. Key sections include:\n\n1. Introduction and Features\n2. Specifications and Dimensions\n3. Installation Equipment\n4. Installation Procedures\n5. Setting Up Controller\n6. Alarms\n7. FAQ’s and Troubleshooting\n8. Performance Check\n9. Replacement Parts Guide\n10. Apex2 Controller Menu Flow\n\n**Part 2: Quick Procedure List**\n\n1. **New Install Wiring** (Pages 10-11)\n   - Machine Signals and Apex2 Power\n   - I/O Board Connections\n   - Sealing Block\n\n2. **Retrofit-Kit (Converting Apex to Apex2)** (Pages 14-16)\n   - Apex Rinse Additive Signal Wire\n   - Apex 2 I/O Board\n   - Notice of Existing Machine Signals and System Power\n   - Apex Board disposal\n\n3. **Setting Up Controller** (Pages 17-18)\n   - Controller Setup\n   - Alarms\n   - Activation and Deactivation Specification\n\n4. **Appendix** (Pages 20-23)\n   - FAQ’s and Troubleshooting\n\n5. **Performance Check** (Page 24)\n   - Replacement Parts Guide\n   - Apex2 Controller Menu Flow"}
"""
